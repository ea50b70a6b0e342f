/*
 * Lets the user pick or create the note a newly placed widget will show, then stores that choice
 * per widget id in shared preferences. onCreate marks the result cancelled and reads the widget id
 * from the launching intent. Picking a note in the list (onNoteClicked), or creating one with the
 * floating button and returning through onActivityResult, both end in finishWithNoteId. That
 * method saves the id, draws the widget once through TextNoteWidget.updateWidget, and returns
 * RESULT_OK with the widget id. TextNoteWidget reads and clears the same preference keys through
 * the static helpers here.
 */
package com.quanedex.notepat.ui.widgets;

import base.BaseActivity;

import app.core.AppComponents;

import app.navdrawer.ErrorReporter;

import app.analytics.AnalyticsTracker;

import app.analytics.logging.LoggingTracker;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.quanedex.notepat.R;
import com.quanedex.notepat.notes.AbstractNote;
import com.quanedex.notepat.notes.NoteMetadata;
import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.notes.NoteRequest;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.ui.activities.NoteActivity;
import com.quanedex.notepat.ui.fragments.NoteListFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Collection;

public class TextNoteWidgetConfigureActivity extends BaseActivity implements NoteListFragment.NoteInteractionListener {
    /**
     * Request code that ties onActivityResult back to the note editor started by openNoteEditor.
     */
    private static final int REQUEST_NOTE_FROM_WIDGET = 0x1;

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate finds the id in the intent extras.
     * finishWithNoteId keys both the saved note id and the result by it.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    FloatingActionButton addNoteButton;

    private ErrorReporter errorHandler;

    /**
     * Creates an empty text note in the repository first, then opens NoteActivity on it with
     * finishOnSave set, expecting the editor's result to carry the note id back. On a storage
     * failure the error is shown through errorHandler and no editor opens.
     */
    private void openNoteEditor(final NoteRepository2 notesRepository, AnalyticsTracker tracker) {
        Intent intent = new Intent();
        intent.setClass(this, NoteActivity.class);
        AbstractNote newNote;

        try {
            newNote = notesRepository.createTextNote();

            trackNoteEvent("Create", "Widget", tracker);

            //start activity with request for new note
            NoteRequest request = new NoteRequest(newNote.getId(), true);
            Bundle requestBundle = new Bundle();
            request.writeToBundle(requestBundle);
            intent.putExtra("txtNoteOpenReqBundle", requestBundle);
            intent.putExtra("finishOnSave", true);
            startActivityForResult(intent, REQUEST_NOTE_FROM_WIDGET);
        } catch (StorageException e) {
            errorHandler.showError(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK reply to the editor request is handled; leaving the editor any other
        // way keeps this activity open for another choice.
        if (requestCode == REQUEST_NOTE_FROM_WIDGET && resultCode == RESULT_OK) {
            final String noteId = data.getExtras().getString("noteId");
            finishWithNoteId(noteId);
        }
    }

    /**
     * The id must be saved before updateWidget runs, because updateWidget loads the note by
     * reading this same preference. apply updates the in-memory preferences at once, so that read
     * sees the new value.
     */
    private void finishWithNoteId(String noteId) {
        Context context = getApplicationContext();

        //save note id
        saveWidgetNoteId(context, appWidgetId, noteId);

        // It is the responsibility of the configuration activity to update the app widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        TextNoteWidget.updateWidget(context, appWidgetManager, appWidgetId);

        TextNoteWidget.sendWidgetEvent("Create", AppComponents.getInstance(context).getTracker());

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.widget_configure);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        addNoteButton = (FloatingActionButton) findViewById(R.id.widget_config_new_note);

        final Context context = this;
        final NoteRepository2 notesRepository = AppComponents.getInstance(context).getNotesController();
        LoggingTracker tracker = AppComponents.getInstance(this).getTracker();

        // errorHandler must exist before the button can be tapped, since openNoteEditor reports
        // storage failures through it.
        errorHandler = new ErrorReporter(tracker, getApplicationContext());
        addNoteButton.setOnClickListener(v -> {
            openNoteEditor(notesRepository, tracker);
        });

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing extra falls back to INVALID_APPWIDGET_ID, which the check below turns into
            // an immediate finish with the cancelled result.
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }

    /**
     * Preferences file shared by every widget; each widget's note id sits under its own key built
     * by getPreferenceKey.
     */
    private static final String PREFS_NAME = "com.quanedex.notepat.ui.widgets.TextNoteWidget";
    private static final String PREF_PREFIX_KEY = "appwidget_";
    private static final String PREF_KEY_NOTE_ID_SUFFIX = "_note_id";

    /**
     * Builds the per-widget key, e.g. widget id 42 gives "appwidget_42_note_id".
     */
    private static String getPreferenceKey(int appWidgetId) {
        final StringBuilder prefKeyBuilder = new StringBuilder();
        prefKeyBuilder.append(PREF_PREFIX_KEY);
        prefKeyBuilder.append(appWidgetId);
        prefKeyBuilder.append(PREF_KEY_NOTE_ID_SUFFIX);
        return prefKeyBuilder.toString();
    }

    // Write the note id string and save it to the preferences
    private static void saveWidgetNoteId(Context context, int appWidgetId, String noteId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        String noteIdKey = getPreferenceKey(appWidgetId);
        prefs.putString(noteIdKey, noteId);
        prefs.apply();
    }

    // Read the note id from the saved preferences
    static String getWidgetNoteId(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String noteIdKey = getPreferenceKey(appWidgetId);
        // An empty string comes back when nothing is saved, which loadWidgetNote treats as no
        // note.
        String noteId = prefs.getString(noteIdKey, "");
        return noteId;
    }

    // Delete the notes id preference associated with the given app widget id.
    static void clearWidgetNoteId(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        String noteIdKey = getPreferenceKey(appWidgetId);
        prefs.remove(noteIdKey);
        prefs.apply();
    }

    /**
     * Choosing an existing note from the list completes configuration directly, with no editor
     * round trip.
     */
    @Override
    public void onNoteClicked(NoteMetadata noteMetadata, int i) {
        finishWithNoteId(noteMetadata.getId());
    }

    @Override
    public void onSelectionCleared() {
        addNoteButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSelectionChanged(Collection collection) {

    }

    /**
     * The new-note button is hidden while the list's action mode is active and shown again once
     * the selection is cleared.
     */
    @Override
    public void onActionModeStarted() {
        addNoteButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Records a TextNote event whose label names where the action came from, here "Widget".
     */
    private void trackNoteEvent(String action, String method, AnalyticsTracker tracker) {
        tracker.track(tracker.createEvent().category("TextNote")
                .action(action)
                .label(method)
                .createParams());
    }
}
