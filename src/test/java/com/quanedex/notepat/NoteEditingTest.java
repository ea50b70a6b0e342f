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

import app.core.AppComponents;

import com.quanedex.notepat.notes.NoteMetadata;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.ui.activities.NoteActivity;
import com.quanedex.notepat.ui.fragments.TextNoteEditFragment;
import com.quanedex.notepat.ui.fragments.TextNoteFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class NoteEditingTest extends AppTestCase {

    // ---- helpers: the app's own paths from the main list

    protected TextNote seedNote(String title, String text) throws Exception {
        TextNote note = AppComponents.getInstance(context()).getNotesController().createTextNote();
        note.setTitle(title);
        note.setText(text);
        AppComponents.getInstance(context()).getNotesController().saveNoteAndNotify(note);
        return note;
    }

    protected void setPref(int key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context()).edit();
        String k = context().getString(key);
        if (value instanceof Boolean) e.putBoolean(k, (Boolean) value);
        else if (value instanceof Integer) e.putInt(k, (Integer) value);
        else e.putString(k, (String) value);
        e.commit();
    }

    protected ActivityController<NoteActivity> startedNote(ActivityController<MainActivity> main) {
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertNotNull("no note screen started", started);
        assertEquals(NoteActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<NoteActivity> note = Robolectric.buildActivity(NoteActivity.class, started).setup();
        idle();
        return note;
    }

    protected ActivityController<NoteActivity> createNoteFromMain(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.fab_new_note).performClick();
        idle();
        return startedNote(main);
    }

    protected List<View> rows(ActivityController<MainActivity> main) {
        RecyclerView list = main.get().findViewById(R.id.listViewNotes);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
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
        note.get().onBackPressed();
        idle();
        note.pause().stop().destroy();
        idle();
        Intent data = shadowOf(note.get()).getResultIntent();
        main.get().startActivityForResult(new Intent(main.get(), NoteActivity.class), 1001);
        Intent req = shadowOf(main.get()).getNextStartedActivity();
        shadowOf(main.get()).receiveResult(req, Activity.RESULT_OK, data);
        idle();
    }

    protected Fragment noteFragment(ActivityController<NoteActivity> note) {
        return note.get().getSupportFragmentManager().findFragmentByTag("noteFragmentTag");
    }

    protected static void doubleTap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 60, t + 60, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 60, t + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    // ---- jobs

    @Test
    public void readModeShowsTheNoteWithLinksAndDoubleTapOpensTheEditor() throws Exception {
        setPref(R.string.pref_key_reading_mode, true);
        setPref(R.string.pref_key_links_clickable, true);
        seedNote("Links", "see https://example.com here");
        ActivityController<MainActivity> main = startMain();
        ActivityController<NoteActivity> note = openFromList(main, "Links");
        assertTrue(noteFragment(note) instanceof TextNoteFragment);
        assertEquals("Links", ((TextView) note.get().findViewById(R.id.txt_title)).getText().toString());
        TextView body = note.get().findViewById(R.id.plain_text_view);
        assertEquals("see https://example.com here", body.getText().toString());
        URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("https://example.com", links[0].getURL());

        doubleTap(body, 5, 5);
        idle();
        assertTrue(noteFragment(note) instanceof TextNoteEditFragment);
        shadowOf(note.get()).clickMenuItem(R.id.action_edit);
        idle();
        assertTrue(noteFragment(note) instanceof TextNoteFragment);
        setPref(R.string.key_text_cursor_start_pos_p, "1");
        shadowOf(note.get()).clickMenuItem(R.id.action_edit_append);
        idle();
        assertTrue(noteFragment(note) instanceof TextNoteEditFragment);
        EditText edit = note.get().findViewById(R.id.plain_text_edit);
        assertEquals(edit.length(), edit.getSelectionEnd());
    }

    protected NoteMetadata stored(String id) throws Exception {
        return AppComponents.getInstance(context()).getNotesController().loadNotesMetadata().findMetadata(id);
    }

    protected android.app.Dialog latestDialog() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    protected void clickDialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(which).performClick();
        idle();
    }

    protected String dialogMessage() {
        TextView message = latestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    @Test
    public void anEditedNoteIsSavedAndMovesUpInTheEditTimeSort() throws Exception {
        TextNote older = seedNote("Older", "first");
        Thread.sleep(5);
        seedNote("Newer", "second");
        ActivityController<MainActivity> main = startMain();
        assertEquals("Newer", rowTitles(main).get(0));
        ActivityController<NoteActivity> note = openFromList(main, "Older");
        assertTrue(noteFragment(note) instanceof TextNoteEditFragment);
        ((EditText) note.get().findViewById(R.id.et_title)).setText("Oldest");
        ((EditText) note.get().findViewById(R.id.plain_text_edit)).setText("changed text");
        shadowOf(note.get()).clickMenuItem(R.id.menu_save);
        idle();
        assertEquals("Note saved", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        NoteMetadata meta = stored(older.getId());
        assertEquals("Oldest", meta.getTitle());
        assertTrue(meta.getLastEditDate().after(meta.getCreationDate()));
        leave(note, main);
        assertEquals("Oldest", rowTitles(main).get(0));
        String date = ((TextView) row(main, "Oldest").findViewById(R.id.note_dateView)).getText().toString();
        assertTrue(date, date.endsWith(app.support.AppUtils.formatDateTime(context(), meta.getLastEditDate())));

        // leaving saves by itself; with "always save" off only the working copy keeps the edit
        note = openFromList(main, "Newer");
        ((EditText) note.get().findViewById(R.id.et_title)).setText("");
        leave(note, main);
        assertEquals("second", rowTitles(main).get(0));
        setPref(R.string.pref_edit_savealways, false);
        note = openFromList(main, "second");
        ((EditText) note.get().findViewById(R.id.et_title)).setText("Not kept");
        leave(note, main);
        assertTrue(rowTitles(main).contains("second"));
    }

    protected android.view.MenuItem menuItem(ActivityController<? extends Activity> activity, int id) {
        idle();
        return ((androidx.appcompat.widget.Toolbar) activity.get().findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The formats on the text, as the format bar puts them (wrapped character styles). */
    protected static <T> List<T> styles(TextView view, Class<T> type) {
        List<T> found = new ArrayList<>();
        Spanned text = (Spanned) view.getText();
        for (android.text.style.CharacterStyle span : text.getSpans(0, text.length(), android.text.style.CharacterStyle.class)) {
            if (type.isInstance(span.getUnderlying())) found.add(type.cast(span.getUnderlying()));
        }
        return found;
    }

    protected EditText body(ActivityController<NoteActivity> note) {
        return note.get().findViewById(R.id.plain_text_edit);
    }

    @Test
    public void typingAndFormattingAreUndoneAndRedone() throws Exception {
        seedNote("Undo", "");
        ActivityController<MainActivity> main = startMain();
        ActivityController<NoteActivity> note = openFromList(main, "Undo");
        shadowOf(note.get()).clickMenuItem(R.id.menu_format);
        idle();
        EditText body = body(note);
        body.getText().insert(0, "hello");
        body.getText().append(" world");
        assertEquals("hello world", body.getText().toString());
        assertTrue(menuItem(note, R.id.menu_undo).isEnabled());
        assertFalse(menuItem(note, R.id.menu_redo).isEnabled());

        body.setSelection(0, 5);
        note.get().findViewById(R.id.btnBold2).performClick();
        idle();
        assertEquals(1, styles(body, android.text.style.StyleSpan.class).size());

        shadowOf(note.get()).clickMenuItem(R.id.menu_undo);
        idle();
        assertEquals(0, styles(body, android.text.style.StyleSpan.class).size());
        shadowOf(note.get()).clickMenuItem(R.id.menu_undo);
        idle();
        assertEquals("hello", body.getText().toString());
        shadowOf(note.get()).clickMenuItem(R.id.menu_redo);
        idle();
        assertEquals("hello world", body.getText().toString());
        shadowOf(note.get()).clickMenuItem(R.id.menu_redo);
        idle();
        assertEquals(1, styles(body, android.text.style.StyleSpan.class).size());
    }

    @Test
    public void revertBringsBackTheLastSavedCopy() throws Exception {
        seedNote("Plan", "version one");
        ActivityController<MainActivity> main = startMain();
        ActivityController<NoteActivity> note = openFromList(main, "Plan");
        body(note).setText("version two");
        shadowOf(note.get()).clickMenuItem(R.id.menu_revert);
        idle();
        clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("version one", body(note).getText().toString());
    }
}
