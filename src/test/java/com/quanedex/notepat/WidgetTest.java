/*
 * Drives the note widget through Robolectric's widget manager, which plays the home screen host:
 * it creates widgets, renders their views and delivers provider broadcasts. Each test stores notes
 * through the base class helpers, places a widget and runs its configure screen. It then reads the
 * rendered title, preview and background, or follows the intents that were started. widgetFor
 * builds on placeWidget and a row tap in the list; idle is called after each step that posts work,
 * so the views reflect it before the assertions.
 */
package com.quanedex.notepat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;


import app.palette.DarkPaletteView;

import com.quanedex.notepat.notes.NoteRequest;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.ui.activities.NoteActivity;
import com.quanedex.notepat.ui.widgets.TextNoteWidget;
import com.quanedex.notepat.ui.widgets.TextNoteWidgetConfigureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget, from the widget host's side. */
public class WidgetTest extends AppTestCase {

    /**
     * The shadow of the app's widget manager; createWidget, getViewFor and getAppWidgetProviderFor
     * on it act as the host.
     */
    private ShadowAppWidgetManager host() {
        return shadowOf(AppWidgetManager.getInstance(context()));
    }



    /** The host places a widget and starts its configuration screen, as a launcher does. */
    private ActivityController<TextNoteWidgetConfigureActivity> placeWidget(int widgetId) {
        // The configure intent carries the widget id in EXTRA_APPWIDGET_ID, which the configure
        // screen must hand back in its result.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(context(), TextNoteWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<TextNoteWidgetConfigureActivity> controller =
                Robolectric.buildActivity(TextNoteWidgetConfigureActivity.class, configure).setup();
        // Lets work posted while the screen starts run before the caller inspects it.
        idle();
        return controller;
    }

    /** A new widget, given the note of this title from its configure screen's list. */
    private int widgetFor(String title) {
        int widgetId = host().createWidget(TextNoteWidget.class, R.layout.widget);
        TextNoteWidgetConfigureActivity configure = placeWidget(widgetId).get();
        // The list fills after setup, so the test waits for the title first. The row is then
        // chosen by the title's index, which relies on rows and titles sharing one order.
        waitFor("the note in the list", () -> MainScreenTest.rowTitles(configure).contains(title));
        MainScreenTest.rows(configure).get(MainScreenTest.rowTitles(configure).indexOf(title)).performClick();
        idle();
        return widgetId;
    }

    private String widgetText(int widgetId, int viewId) {
        // Reads from the view the host last rendered for the widget; viewId must name a TextView,
        // or the cast fails.
        return ((TextView) host().getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private void assertWidgetConfigured(Activity configure, int widgetId) {
        assertTrue(configure.isFinishing());
        // A host keeps a widget only when configuration ends with RESULT_OK and the same widget
        // id; the default of -1 makes a missing extra fail the check.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(widgetId, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void configuringByPickingANoteFromTheListShowsThatNote() throws Exception {
        storeNote("Groceries", "milk, eggs");
        int widgetId = host().createWidget(TextNoteWidget.class, R.layout.widget);
        // Before configuration no note is tied to the widget, so it shows the missing-note title.
        assertEquals(context().getString(R.string.widget_note_missing_title), widgetText(widgetId, R.id.widget_title));
        TextNoteWidgetConfigureActivity configure = placeWidget(widgetId).get();

        waitFor("the note in the embedded list", () -> MainScreenTest.rowTitles(configure).contains("Groceries"));
        MainScreenTest.rows(configure).get(MainScreenTest.rowTitles(configure).indexOf("Groceries")).performClick();
        idle();

        assertWidgetConfigured(configure, widgetId);
        assertEquals("Groceries", widgetText(widgetId, R.id.widget_title));
        assertEquals("milk, eggs", widgetText(widgetId, R.id.widget_preview));
    }

    @Test
    public void configuringWithTheAddButtonCreatesANoteAndShowsIt() {
        int widgetId = host().createWidget(TextNoteWidget.class, R.layout.widget);
        ActivityController<TextNoteWidgetConfigureActivity> configure = placeWidget(widgetId);

        configure.get().findViewById(R.id.widget_config_new_note).performClick();
        idle();
        // The add button starts the note screen for a result; the recorded intent is reused to
        // build that screen.
        ShadowActivity.IntentForResult started = shadowOf(configure.get()).getNextStartedActivityForResult();
        assertEquals(NoteActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<NoteActivity> note = Robolectric.buildActivity(NoteActivity.class, started.intent);
        // Set before setup, so the note screen already sees the configure screen as its caller
        // while it is created.
        shadowOf(note.get()).setCallingActivity(configure.get().getComponentName());
        note.setup();
        idle();
        ((EditText) note.get().findViewById(R.id.et_title)).setText("Call mum");
        ((EditText) note.get().findViewById(R.id.plain_text_edit)).setText("on Sunday");
        shadowOf(note.get()).clickMenuItem(R.id.menu_save);
        idle();
        assertTrue(note.get().isFinishing());
        // Results are not routed between separately built activities, so the note screen's result
        // is handed over by hand, with the same intent to match it to this request.
        shadowOf(configure.get()).receiveResult(started.intent, shadowOf(note.get()).getResultCode(),
                shadowOf(note.get()).getResultIntent());
        idle();

        assertWidgetConfigured(configure.get(), widgetId);
        assertEquals("Call mum", widgetText(widgetId, R.id.widget_title));
        assertEquals("on Sunday", widgetText(widgetId, R.id.widget_preview));
    }

    @Test
    public void aChecklistShowsItsBoxesInTheNoteColourAndTheWidgetFollowsEdits() throws Exception {
        // commit writes the light theme synchronously, before the widget renders; in this theme
        // the note colour reaches the background as a colour filter.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(context().getString(R.string.prefKeyTheme), "light").commit();
        TextNote list = storeChecklist("Packing", "socks", "hat");
        list.getChecklist().getItems().get(0).setChecked(true);
        list.setColor(0xFF2196F3);
        // The checked first item and the colour reach the widget only once they are saved.
        notes().saveNote(list, true);
        int widgetId = widgetFor("Packing");

        String preview = widgetText(widgetId, R.id.widget_preview);
        // Checked items show ☑ and unchecked ones ☐; the preview text doubles as the failure
        // message.
        assertTrue(preview, preview.contains("☑ socks") && preview.contains("☐ hat"));
        ImageView background = host().getViewFor(widgetId).findViewById(R.id.widget_background);
        // PorterDuffColorFilter compares by colour and mode, so this checks SRC_ATOP tinting in
        // the note colour.
        assertEquals(new PorterDuffColorFilter(0xFF2196F3, PorterDuff.Mode.SRC_ATOP), background.getColorFilter());

        // the note is edited and saved in its own screen
        TextNote plain = storeNote("Todo", "water the plants");
        int second = widgetFor("Todo");
        Intent open = new Intent(context(), NoteActivity.class);
        android.os.Bundle request = new android.os.Bundle();
        // The open request travels under the same extra key the main screen uses when it opens a
        // note.
        new NoteRequest(plain.getId(), true).writeToBundle(request);
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class,
                open.putExtra("txtNoteOpenReqBundle", request)).setup().get();
        idle();
        ((EditText) note.findViewById(R.id.et_title)).setText("Todo today");
        shadowOf(note).clickMenuItem(R.id.menu_save);
        idle();
        // Saving in the note screen updates the widget tied to that note without another
        // configuration.
        assertEquals("Todo today", widgetText(second, R.id.widget_title));
        // The first widget keeps its own checklist preview after the other note is edited.
        assertTrue(widgetText(widgetId, R.id.widget_preview).contains("☐ hat"));
    }

    @Test
    public void inTheSystemThemeTheBackgroundIsInTheNoteColour() throws Exception {
        TextNote pastel = storeNote("Pastel", "a coloured note");
        pastel.setColor(DarkPaletteView.DARK_COLORS[0]); // the first colour the note colour picker offers
        notes().saveNote(pastel, true);
        int widgetId = widgetFor("Pastel");

        ImageView background = host().getViewFor(widgetId).findViewById(R.id.widget_background);
        // In this theme the background is a GradientDrawable filled with the note colour, rather
        // than a tinted image.
        assertEquals(DarkPaletteView.DARK_COLORS[0], ((GradientDrawable) background.getDrawable()).getColor().getDefaultColor());
        // each colour of the picker has its background
        for (int color : DarkPaletteView.DARK_COLORS) {
            // Zero would mean no background for that colour; the hex string names the colour that
            // fails.
            assertTrue(Integer.toHexString(color), TextNoteWidget.resolveColorBackground(context(), color) != 0);
        }
    }

    @Test
    public void tappingTheWidgetOpensItsNoteFromTheMainScreen() throws Exception {
        TextNote stored = storeNote("Recipe", "flour, sugar");
        int widgetId = widgetFor("Recipe");

        // A tap on the title fires the widget's click intent, and Robolectric records the activity
        // it starts on the application.
        host().getViewFor(widgetId).findViewById(R.id.widget_title).performClick();
        idle();
        Intent tap = shadowOf((android.app.Application) context()).getNextStartedActivity();
        // The tap opens the main screen, which in turn opens the note.
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        idle();

        // The main screen starts the note screen itself, with a NoteRequest carrying the stored
        // note's id.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(stored.getId(), NoteRequest.fromBundle(opened.getBundleExtra("txtNoteOpenReqBundle")).noteId);
    }

    @Test
    public void deletingTheWidgetForgetsItsNote() throws Exception {
        storeNote("Old", "gone soon");
        int widgetId = widgetFor("Old");
        // The widget's preferences file, named after the provider class, holds what configuration
        // stored.
        android.content.SharedPreferences widgets = context().getSharedPreferences(
                "com.quanedex.notepat.ui.widgets.TextNoteWidget", Context.MODE_PRIVATE);
        assertFalse(widgets.getAll().isEmpty());

        // what the host sends the provider when the user removes the widget
        host().getAppWidgetProviderFor(widgetId).onReceive(context(),
                new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        idle();

        // The file is now empty, so deleting the widget removed everything its configuration had
        // stored.
        assertTrue(widgets.getAll().isEmpty());
    }
}
