/*
 * Shared steps for note tests that take the app's own paths: start the main screen, create or open
 * a note from its list, work on the note screen, and return its result to the list. Screens are
 * never run by the system. Each started intent is read from the starting activity's shadow and
 * built with Robolectric, and the note screen's result is handed back by hand. Reads of the list
 * lay it out first and wait through waitFor, because the list reloads in the background.
 */
package com.quanedex.notepat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;


import com.quanedex.notepat.notes.NoteMetadata;
import com.quanedex.notepat.ui.activities.NoteActivity;
import com.quanedex.notepat.ui.fragments.TextNoteEditFragment;
import com.quanedex.notepat.ui.fragments.TextNoteFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Steps on the note screens from the app's start, shared by the note tests. */
public abstract class NoteEditingSteps extends AppTestCase {

    // ---- helpers: the app's own paths from the main list

    protected void setPref(int key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context()).edit();
        // The key is a string resource id, resolved to its text.
        String k = context().getString(key);
        // Booleans and Integers are stored with their own type, and anything else is cast to
        // String, so any other type throws ClassCastException.
        if (value instanceof Boolean) e.putBoolean(k, (Boolean) value);
        else if (value instanceof Integer) e.putInt(k, (Integer) value);
        else e.putString(k, (String) value);
        // commit() writes synchronously, so the value is stored before a screen started afterwards
        // reads it.
        e.commit();
    }

    protected ActivityController<NoteActivity> startedNote(ActivityController<MainActivity> main) {
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        // Fails with a clear message when no activity was started, rather than with a
        // NullPointerException on the next line.
        assertNotNull("no note screen started", started);
        assertEquals(NoteActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<NoteActivity> note = Robolectric.buildActivity(NoteActivity.class, started).setup();
        idle();
        return note;
    }

    protected ActivityController<NoteActivity> createNoteFromMain(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.fab_new_note).performClick();
        idle();
        // A tap on the add button starts the note screen, and that is the screen returned.
        return startedNote(main);
    }

    protected List<View> rows(ActivityController<MainActivity> main) {
        RecyclerView list = main.get().findViewById(R.id.listViewNotes);
        layOut(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children with a title view count as rows; any other child of the list is
            // skipped.
            if (list.getChildAt(i).findViewById(R.id.note_titleView) != null) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    protected List<String> rowTitles(ActivityController<MainActivity> main) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(main)) titles.add(((TextView) row.findViewById(R.id.note_titleView)).getText().toString());
        return titles;
    }

    protected View row(ActivityController<MainActivity> main, String title) {
        // The row is first waited for. If it has gone by the time the rows are read again, the
        // error lists the titles shown then.
        waitForList(main, "row " + title, rows -> rows.contains(title));
        for (View row : rows(main)) {
            if (((TextView) row.findViewById(R.id.note_titleView)).getText().toString().equals(title)) return row;
        }
        throw new AssertionError("no row " + title + " in " + rowTitles(main));
    }

    protected ActivityController<NoteActivity> openFromList(ActivityController<MainActivity> main, String title) {
        row(main, title).performClick();
        idle();
        return startedNote(main);
    }

    /** Leaves the note screen as back does, and hands its result to the main screen. */
    protected void leave(ActivityController<NoteActivity> note, ActivityController<MainActivity> main) {
        // Back is pressed first, so the note screen saves and sets its result as the user would
        // cause it to.
        note.get().onBackPressed();
        idle();
        note.pause().stop().destroy();
        idle();
        // The result intent is read after destroy, when nothing can change it any more.
        Intent data = shadowOf(note.get()).getResultIntent();
        // A request with code 1001 is recorded so that receiveResult has a matching request to
        // answer. The note's data is delivered with RESULT_OK whatever code the note screen set.
        main.get().startActivityForResult(new Intent(main.get(), NoteActivity.class), 1001);
        Intent req = shadowOf(main.get()).getNextStartedActivity();
        shadowOf(main.get()).receiveResult(req, Activity.RESULT_OK, data);
        idle();
    }

    protected Fragment noteFragment(ActivityController<NoteActivity> note) {
        return note.get().getSupportFragmentManager().findFragmentByTag("noteFragmentTag");
    }

    protected static void doubleTap(View view, float x, float y) {
        // Two taps 60 ms apart, each 20 ms long, at the same point and well inside the platform's
        // double-tap timeout.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 60, t + 60, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 60, t + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    protected EditText body(ActivityController<NoteActivity> note) {
        return note.get().findViewById(R.id.plain_text_edit);
    }

    /** Waits for the main list, reloaded in the background, to show what is expected. */
    protected void waitForList(ActivityController<MainActivity> main, String what, java.util.function.Predicate<List<String>> shown) {
        // The titles are read again on each check, so a list that reloads later is still seen.
        waitFor(what, () -> shown.test(rowTitles(main)));
    }
}
