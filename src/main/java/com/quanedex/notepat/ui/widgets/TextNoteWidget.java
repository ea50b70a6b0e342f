/*
 * Renders a home-screen widget that shows one note's title and preview and opens that note when
 * tapped. Each widget's note id is read from preferences owned by TextNoteWidgetConfigureActivity
 * and loaded from the notes repository. updateWidget turns the note into RemoteViews whose
 * background drawable and text color come from the saved app theme. onUpdate runs updateWidget for
 * every id the system passes, and requestWidgetUpdate triggers that same path by broadcasting an
 * update for all of this provider's widget ids. onDeleted clears the stored ids of removed
 * widgets.
 */
package com.quanedex.notepat.ui.widgets;

import logging.Logger2;

import checklist.ChecklistText;

import app.core.AppComponents;

import app.palette.DarkPaletteView;

import androidx.appcompat.view.ContextThemeWrapper;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;

import com.quanedex.notepat.MainActivity;
import com.quanedex.notepat.R;
import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.notes.NoteSummary;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.ui.Themes;

import app.analytics.AnalyticsTracker;

public class TextNoteWidget extends AppWidgetProvider {

    /**
     * Extra key under which buildNoteIntent puts the widget id, so it travels with the note id to
     * MainActivity.
     */
    public static String widgetIdExtra = "widgetId";

    /**
     * Builds the MainActivity launch intent for one note; createOpenNoteIntent wraps it in a
     * PendingIntent for the widget's tap targets.
     */
    public static Intent buildNoteIntent(Context context, String noteId, int widgetId) {
        final Intent intent = new Intent(context, MainActivity.class);
        // Giving each note its own data URI makes the intents differ under Intent.filterEquals,
        // which ignores extras. Otherwise PendingIntent.getActivity with the same request code
        // would hand those intents the same PendingIntent.
        intent.setData(Uri.parse(noteId));
        intent.putExtra("noteId", noteId);
        intent.putExtra(widgetIdExtra, widgetId);
        return intent;
    }

    /**
     * Maps the theme to a widget background drawable. Only SYSTEM looks at the note: a colored
     * note switches to a per-color drawable when resolveColorBackground finds one, and keeps the
     * default background when that returns 0.
     */
    public static int getBackgroundResId(Context context, Themes.AppTheme theme, @Nullable TextNote note) {
        int resId;
        switch (theme) {
            case LIGHT:
                resId = R.drawable.widget_background_light;
                break;
            case DARK:
                resId = R.drawable.widget_background_dark;
                break;
            case SOLARIZED:
                resId = R.drawable.widget_background_solarized;
                break;
            case SOLARIZED_DARK:
                resId = R.drawable.widget_background_solarized_dark;
                break;
            case WHITE:
                resId = R.drawable.widget_background_white;
                break;
            case SYSTEM:
                resId = R.drawable.widget_background;
                if (note != null && note.getColor() != null) {
                    int colorResId = resolveColorBackground(context, note.getColor());
                    if (colorResId != 0) {
                        resId = colorResId;
                    }
                }
                break;
            default:
                resId = R.drawable.widget_background;
        }
        return resId;
    }

    /**
     * Looks a drawable up by a name built from the color's hex form, e.g. 0xFFE57373 gives
     * "widget_background_ffe57373". getIdentifier returns 0 when no such drawable exists, and a
     * null color also yields 0, which callers treat as no match.
     */
    public static int resolveColorBackground(Context context, @Nullable Integer colorValue) {
        if (colorValue != null) {
            String drawableResName = "widget_background_" + Integer.toHexString(colorValue);
            return context.getResources().getIdentifier(drawableResName, "drawable", "com.quanedex.notepat");
        }
        return 0;
    }

    @Nullable
    public static Integer getThemeColor(Resources resources, Themes.AppTheme theme) {
        switch (theme) {
            case LIGHT:
                return resources.getColor(R.color.widget_text_light);
            case DARK:
                return resources.getColor(R.color.widget_text_dark);
            case SOLARIZED:
                return resources.getColor(R.color.widget_text_solarized);
            case SOLARIZED_DARK:
                return resources.getColor(R.color.widget_text_solarized_dark);
            case WHITE:
                return resources.getColor(R.color.widget_text_white);
            case SYSTEM:
                return null;
            default:
                return null;
        }
    }

    static PendingIntent createOpenNoteIntent(Context context, String noteId, int widgetId) {
        final Intent intent = buildNoteIntent(context, noteId, widgetId);

        // Using the widget id as request code keeps the PendingIntents of two widgets showing the
        // same note apart, so each carries its own widgetId extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }

    /**
     * Returns null in three cases: no id is saved (getWidgetNoteId then gives an empty string),
     * the repository no longer stores that id, or loading throws.
     */
    static NoteSummary loadWidgetNote(Context context, int appWidgetId) {
        final String noteId = TextNoteWidgetConfigureActivity.getWidgetNoteId(context, appWidgetId);
        NoteSummary note;
        if (!TextUtils.isEmpty(noteId)) {
            NoteRepository2 notesRepository = AppComponents.getInstance(context).getNotesController();
            if (notesRepository.isNoteStored(noteId)) {
                try {
                    note = notesRepository.getNote(noteId);
                } catch (Exception e) {
                    note = null;
                    e.printStackTrace();
                }
            } else {
                note = null;
            }
        } else {
            note = null;
        }
        return note;
    }

    /**
     * Sends one analytics event in the Widget category with the given action, as used for widget
     * creation and deletion.
     */
    public static void sendWidgetEvent(String action, AnalyticsTracker tracker) {
        tracker.track(tracker.createEvent().category("Widget").action(action).createParams());
    }

    /**
     * Broadcasts ACTION_APPWIDGET_UPDATE to this provider with every id it currently has placed;
     * AppWidgetProvider dispatches that broadcast to onUpdate, which redraws each widget.
     */
    public static void requestWidgetUpdate(Context context) {
        final ComponentName componentName;
        final int[] ids;
        final Intent intent;
        final AppWidgetManager widgetManager;

        //trigger widget update
        intent = new Intent(context, TextNoteWidget.class);
        widgetManager = AppWidgetManager.getInstance(context);
        componentName = new ComponentName(context, TextNoteWidget.class);
        ids = widgetManager.getAppWidgetIds(componentName);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    /**
     * Rebuilds one widget's RemoteViews from its stored note and the saved theme, then pushes them
     * to the widget manager. A missing note shows placeholder strings and gets no click handlers.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId) {
        long mergeLen;
        Logger2 logger;

        logger = AppComponents.getInstance(context).getDataCache();
        // Read up front because toSpanned needs the logger and this span-merge length when
        // rendering a plain text note.
        mergeLen = AppComponents.getInstance(context).getAdConfig().getLong(AppConfigParam.MERGE_SPANS_MIN_LEN);

        int layout;
        CharSequence borderedTitle;
        CharSequence preview;
        CharSequence borderedPreview;
        TextNote note = (TextNote) loadWidgetNote(context, appWidgetId);

        if (note == null) {
            borderedTitle = context.getString(R.string.widget_note_missing_title);
        } else {
            borderedTitle = note.getTitle();
        }

        // Checklist notes are rendered as checkbox text and other notes as spanned text. Any
        // rendering failure leaves the preview empty instead of aborting the update.
        try {
            if (note == null) {
                preview = context.getString(R.string.widget_note_missing_preview);
            } else if (note.getChecklist() == null) {
                preview = note.toSpanned(logger, mergeLen);
            } else {
                preview = ChecklistText.toCheckboxSpanned(note.getChecklist());
            }
        } catch (Exception ex) {
            preview = "";
        }
        borderedPreview = preview;

        Themes.AppTheme appTheme = Themes.getSavedTheme(context);
        // Wraps the context in the saved theme's style, so dark-mode detection and resource
        // lookups below resolve against that theme.
        Context themedContext = new ContextThemeWrapper(context, appTheme.getStyleId());
        RemoteViews  views;
        boolean isDark;

        // True only when the system is in dark mode and getNightMode does not return 1 for the
        // saved theme. It decides whether the note color is darkened before tinting.
        isDark = Themes.isSystemInDarkMode(themedContext) && !(Themes.getNightMode(appTheme) == 1);
        layout = R.layout.widget;

        // Construct the RemoteViews object
        views = new RemoteViews(context.getPackageName(), layout);
        views.setTextViewText(R.id.widget_title, borderedTitle);
        views.setTextViewText(R.id.widget_preview, borderedPreview);

        Integer textColor = getThemeColor(themedContext.getResources(), appTheme);
        if (textColor != null) {
            views.setTextColor(R.id.widget_title, textColor);
            views.setTextColor(R.id.widget_preview, textColor);
        }
        // Set for every widget, including placeholders, since getBackgroundResId accepts a null
        // note.
        views.setImageViewResource(R.id.widget_background,  getBackgroundResId(context, appTheme, note));

        if (note != null) {
            views.setOnClickPendingIntent(R.id.widget_preview, createOpenNoteIntent(context, note.getId(), appWidgetId));
            views.setOnClickPendingIntent(R.id.widget_title, createOpenNoteIntent(context, note.getId(), appWidgetId));

            // Tints the background with the note color under any theme but SYSTEM, which instead
            // uses the per-color drawable chosen above; Integer.MIN_VALUE is treated like no
            // color. A filter of 0, a transparent color, leaves the image untinted and replaces
            // any tint from an earlier update.
            if (note.getColor() != null && note.getColor() != Integer.MIN_VALUE && appTheme != Themes.AppTheme.SYSTEM) {
                int colorValue = note.getColor();
                int filterColor = isDark ? DarkPaletteView.darken(colorValue) : colorValue;
                views.setInt(R.id.widget_background, "setColorFilter", filterColor);
            } else {
                views.setInt(R.id.widget_background, "setColorFilter", 0);
            }
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Removes each deleted widget's stored note id so no preference entry outlives its widget,
     * then records one Delete event for the whole batch.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        for (int appWidgetId : appWidgetIds) {
            TextNoteWidgetConfigureActivity.clearWidgetNoteId(context, appWidgetId);
        }

        sendWidgetEvent("Delete", AppComponents.getInstance(context).getTracker());
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    /**
     * Handles the system's update broadcasts, including the one requestWidgetUpdate sends; each id
     * is redrawn independently.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
