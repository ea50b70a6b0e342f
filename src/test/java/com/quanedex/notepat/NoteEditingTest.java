/*
 * Drives the note screen under Robolectric. Each test stores notes, starts the main list and opens
 * a note from it, then works the toolbar menu, the format bar, dialogs and preferences. It then
 * checks what the views, toasts, started intents and stored metadata show. The steps it calls
 * (storeNote, startMain, openFromList, leave, waitForList, idle, setPref and the dialog helpers)
 * are inherited. The helpers defined here only read state: stored metadata, the latest dialog,
 * toolbar menu items, unwrapped character styles and palette colours. Each test sets the
 * preferences it depends on before the step that should see them.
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

/**
 * This class adds no fields of its own; the one static state it touches is
 * RecordingPrintManager.jobs, which the print test clears before use.
 */
public class NoteEditingTest extends NoteEditingSteps {

    // ---- jobs

    @Test
    public void readModeShowsTheNoteWithLinksAndDoubleTapOpensTheEditor() throws Exception {
        // Reading mode is expected to open the note in the read-only TextNoteFragment, and
        // links-clickable is what lets the body carry a URLSpan; both are set before the note is
        // stored and the list started.
        setPref(R.string.pref_key_reading_mode, true);
        setPref(R.string.pref_key_links_clickable, true);
        storeNote("Links", "see https://example.com here");
        ActivityController<MainActivity> main = startMain();
        ActivityController<NoteActivity> note = openFromList(main, "Links");
        assertTrue(noteFragment(note) instanceof TextNoteFragment);
        assertEquals("Links", ((TextView) note.get().findViewById(R.id.txt_title)).getText().toString());
        TextView body = note.get().findViewById(R.id.plain_text_view);
        assertEquals("see https://example.com here", body.getText().toString());
        // Exactly one span is expected, since the body holds one web address, and its URL must be
        // the address alone, without the words around it.
        URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("https://example.com", links[0].getURL());

        // A double tap near the body's top-left corner switches from reading to editing; idle lets
        // the fragment change finish before the check.
        doubleTap(body, 5, 5);
        idle();
        assertTrue(noteFragment(note) instanceof TextNoteEditFragment);
        // From the editor, action_edit works as a toggle and returns to the reading fragment.
        shadowOf(note.get()).clickMenuItem(R.id.action_edit);
        idle();
        assertTrue(noteFragment(note) instanceof TextNoteFragment);
        // With the cursor-start preference set to "1", opening the editor through
        // action_edit_append is expected to put the cursor after the last character, so the
        // selection end equals the text length.
        setPref(R.string.key_text_cursor_start_pos_p, "1");
        shadowOf(note.get()).clickMenuItem(R.id.action_edit_append);
        idle();
        assertTrue(noteFragment(note) instanceof TextNoteEditFragment);
        EditText edit = note.get().findViewById(R.id.plain_text_edit);
        assertEquals(edit.length(), edit.getSelectionEnd());
    }

    /**
     * Reads the saved state from the notes controller rather than from the UI, so assertions see
     * what reached storage; findMetadata looks the note up by its id.
     */
    protected NoteMetadata stored(String id) throws Exception {
        return AppComponents.getInstance(context()).getNotesController().loadNotesMetadata().findMetadata(id);
    }

    /**
     * Returns the most recent dialog Robolectric has recorded and fails with "no dialog" instead
     * of handing a null to the caller; it can still be an older dialog if the step under test
     * showed none.
     */
    protected android.app.Dialog latestDialog() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    @Test
    public void anEditedNoteIsSavedAndMovesUpInTheEditTimeSort() throws Exception {
        // The 5 ms pause gives the two notes different timestamps, so "Newer" is first in the
        // edit-time sort before anything is edited.
        TextNote older = storeNote("Older", "first");
        Thread.sleep(5);
        storeNote("Newer", "second");
        ActivityController<MainActivity> main = startMain();
        waitForList(main, "newest first", rows -> !rows.isEmpty() && rows.get(0).equals("Newer"));
        ActivityController<NoteActivity> note = openFromList(main, "Older");
        // This test does not set reading mode, and the note is expected to open directly in the
        // editor fragment.
        assertTrue(noteFragment(note) instanceof TextNoteEditFragment);
        ((EditText) note.get().findViewById(R.id.et_title)).setText("Oldest");
        ((EditText) note.get().findViewById(R.id.plain_text_edit)).setText("changed text");
        shadowOf(note.get()).clickMenuItem(R.id.menu_save);
        idle();
        // The toast shows that menu_save ran; the metadata checks then show that the new title and
        // a later edit date reached storage.
        assertEquals("Note saved", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        NoteMetadata meta = stored(older.getId());
        assertEquals("Oldest", meta.getTitle());
        assertTrue(meta.getLastEditDate().after(meta.getCreationDate()));
        leave(note, main);
        // After leaving, "Oldest" must head the list, because the list is sorted by edit time,
        // newest first, and its edit date is now the latest.
        waitForList(main, "edited note first", rows -> !rows.isEmpty() && rows.get(0).equals("Oldest"));
        String date = ((TextView) row(main, "Oldest").findViewById(R.id.note_dateView)).getText().toString();
        // The row's date view must end with the formatted last-edit date, so the row shows the
        // edit time rather than the creation time; endsWith allows for a label in front.
        assertTrue(date, date.endsWith(app.support.AppUtils.formatDateTime(context(), meta.getLastEditDate())));

        // leaving saves by itself; with "always save" off only the working copy keeps the edit
        note = openFromList(main, "Newer");
        ((EditText) note.get().findViewById(R.id.et_title)).setText("");
        // Clearing the title and leaving makes the row show the start of the body, "second", in
        // place of a title.
        leave(note, main);
        waitForList(main, "preview as title", rows -> !rows.isEmpty() && rows.get(0).equals("second"));
        // With always-save off, the title typed below is dropped on leaving, so the list still
        // shows "second"; contains is used because row order is not checked here.
        setPref(R.string.pref_edit_savealways, false);
        note = openFromList(main, "second");
        ((EditText) note.get().findViewById(R.id.et_title)).setText("Not kept");
        leave(note, main);
        waitForList(main, "unsaved title", rows -> rows.contains("second"));
    }

    /**
     * Runs pending main-looper work first so menu updates after an edit have set the enabled
     * states, then looks the id up in the toolbar's menu; findItem returns null when the id is not
     * there.
     */
    protected android.view.MenuItem menuItem(ActivityController<? extends Activity> activity, int id) {
        idle();
        return ((androidx.appcompat.widget.Toolbar) activity.get().findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The formats on the text, as the format bar puts them (wrapped character styles). */
    protected static <T> List<T> styles(TextView view, Class<T> type) {
        List<T> found = new ArrayList<>();
        Spanned text = (Spanned) view.getText();
        // CharacterStyle.getUnderlying returns the span itself for a plain style and the inner
        // style for one made by CharacterStyle.wrap, so both kinds are found, and the type test
        // runs on the unwrapped style.
        for (android.text.style.CharacterStyle span : text.getSpans(0, text.length(), android.text.style.CharacterStyle.class)) {
            if (type.isInstance(span.getUnderlying())) found.add(type.cast(span.getUnderlying()));
        }
        return found;
    }

    @Test
    public void typingAndFormattingAreUndoneAndRedone() throws Exception {
        // The note starts empty, so the text checks below depend only on the two edits made here.
        storeNote("Undo", "");
        ActivityController<MainActivity> main = startMain();
        ActivityController<NoteActivity> note = openFromList(main, "Undo");
        shadowOf(note.get()).clickMenuItem(R.id.menu_format);
        idle();
        EditText body = body(note);
        // The insert and the append are expected to be separate undo steps; after them undo is
        // enabled and redo is not, as nothing has been undone yet.
        body.getText().insert(0, "hello");
        body.getText().append(" world");
        assertEquals("hello world", body.getText().toString());
        assertTrue(menuItem(note, R.id.menu_undo).isEnabled());
        assertFalse(menuItem(note, R.id.menu_redo).isEnabled());

        // Bolding offsets 0 to 5, "hello", adds one StyleSpan and becomes the newest undo step.
        body.setSelection(0, 5);
        note.get().findViewById(R.id.btnBold2).performClick();
        idle();
        assertEquals(1, styles(body, android.text.style.StyleSpan.class).size());

        // Undo runs newest first: the first undo removes the bold, the second removes " world" but
        // keeps "hello", which shows the append was its own step. Redo replays in the opposite
        // order, text first and then the bold.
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
    public void aReplaceAfterAnInsertAtTheSameIndexIsUndoneOnItsOwn() throws Exception {
        storeNote("Swap", "abcdef");
        ActivityController<MainActivity> main = startMain();
        ActivityController<NoteActivity> note = openFromList(main, "Swap");
        EditText body = body(note);
        // Inserting "x" at 0 gives "xabcdef"; replacing 0 to 4 ("xabc") with "Y" gives "Ydef".
        // Both edits start at index 0, and the first undo must restore "xabcdef" rather than
        // "abcdef", so the replace is not merged into the insert.
        body.getText().insert(0, "x");
        body.getText().replace(0, 4, "Y");
        assertEquals("Ydef", body.getText().toString());

        shadowOf(note.get()).clickMenuItem(R.id.menu_undo);
        idle();
        assertEquals("xabcdef", body.getText().toString());
        shadowOf(note.get()).clickMenuItem(R.id.menu_undo);
        idle();
        assertEquals("abcdef", body.getText().toString());
    }

    @Test
    public void revertBringsBackTheLastSavedCopy() throws Exception {
        storeNote("Plan", "version one");
        ActivityController<MainActivity> main = startMain();
        ActivityController<NoteActivity> note = openFromList(main, "Plan");
        // The body is changed without saving; menu_revert asks for confirmation, and its positive
        // button must bring back "version one", the stored text.
        body(note).setText("version two");
        shadowOf(note.get()).clickMenuItem(R.id.menu_revert);
        idle();
        pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("version one", body(note).getText().toString());
    }

    /** Picks a colour in the open colour picker dialog as a tap on the palette does, then OK. */
    protected void pickColor(int index) {
        // Must be called right after the action that opens the picker, since it works on the
        // latest dialog. index is a position in the palette's colour array; an index past its end
        // throws ArrayIndexOutOfBoundsException.
        android.app.Dialog dialog = latestDialog();
        app.palette.ColorPaletteView palette = findView(dialog.getWindow().getDecorView(), app.palette.ColorPaletteView.class);
        assertNotNull("no palette", palette);
        int[] colors = paletteColors(palette);
        palette.setSelectedColor(colors[index]);
        idle();
        pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
    }

    protected static int[] paletteColors(app.palette.ColorPaletteView palette) {
        try {
            // The colours are read through reflection on the palette's private field "colors", so
            // a test can name the exact int it expects; a missing field surfaces as an
            // AssertionError that carries the reflective exception.
            java.lang.reflect.Field f = app.palette.ColorPaletteView.class.getDeclaredField("colors");
            f.setAccessible(true);
            return (int[]) f.get(palette);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void formatsFromTheFormatBarAreStoredAndClosingTheBarIsRemembered() throws Exception {
        storeNote("Styled", "bold italic under strike colour marker size");
        ActivityController<MainActivity> main = startMain();
        ActivityController<NoteActivity> note = openFromList(main, "Styled");
        shadowOf(note.get()).clickMenuItem(R.id.menu_format);
        idle();
        EditText body = body(note);
        // Ranges are [start, end) offsets into the body: 0–4 is "bold", 5–11 "italic", 12–17
        // "under", 18–24 "strike", each paired with the button at the same index.
        int[][] ranges = {{0, 4}, {5, 11}, {12, 17}, {18, 24}};
        int[] buttons = {R.id.btnBold2, R.id.btnItalic, R.id.btnUnderline, R.id.btnStrike2};
        for (int i = 0; i < buttons.length; i++) {
            body.setSelection(ranges[i][0], ranges[i][1]);
            note.get().findViewById(buttons[i]).performClick();
            idle();
        }
        // 25–31 is "colour"; the text-colour button opens the palette dialog, and pickColor(3)
        // takes palette entry 3.
        body.setSelection(25, 31);
        note.get().findViewById(R.id.btnTxtClr).performClick();
        idle();
        pickColor(3);
        // 32–38 is "marker", which gets a highlight colour, palette entry 5.
        body.setSelection(32, 38);
        note.get().findViewById(R.id.btnHlt).performClick();
        idle();
        pickColor(5);
        // 39–43 is "size", the last word; the size dialog's seek bar is set to 30, which must read
        // back later as an AbsoluteSizeSpan of size 30.
        body.setSelection(39, 43);
        note.get().findViewById(R.id.btnTxtSize).performClick();
        idle();
        ((android.widget.SeekBar) latestDialog().findViewById(R.id.fontSizeSeekBar)).setProgress(30);
        pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // Saving before leaving means the reopened note loads its formats from storage, not from
        // the live editor.
        shadowOf(note.get()).clickMenuItem(R.id.menu_save);
        leave(note, main);

        note = openFromList(main, "Styled");
        body = body(note);
        // Two StyleSpans are expected because bold and italic are both StyleSpan, with different
        // styles; every other format appears once.
        assertEquals(2, styles(body, android.text.style.StyleSpan.class).size());
        assertEquals(1, styles(body, android.text.style.UnderlineSpan.class).size());
        assertEquals(1, styles(body, android.text.style.StrikethroughSpan.class).size());
        assertEquals(1, styles(body, android.text.style.ForegroundColorSpan.class).size());
        assertEquals(1, styles(body, android.text.style.BackgroundColorSpan.class).size());
        List<android.text.style.AbsoluteSizeSpan> sizes = styles(body, android.text.style.AbsoluteSizeSpan.class);
        assertEquals(1, sizes.size());
        assertEquals(30, sizes.get(0).getSize());
        Spanned text = body.getText();
        // The underline must still cover 12 to 17, "under", after the round trip. The loop finds
        // the wrapper whose unwrapped style is that same object and checks the wrapper's range.
        Object under = styles(body, android.text.style.UnderlineSpan.class).get(0);
        for (android.text.style.CharacterStyle span : text.getSpans(0, text.length(), android.text.style.CharacterStyle.class)) {
            if (span.getUnderlying() == under) {
                assertEquals(12, text.getSpanStart(span));
                assertEquals(17, text.getSpanEnd(span));
            }
        }

        // closing the bar hides it now and on the next note
        shadowOf(note.get()).clickMenuItem(R.id.menu_format);
        idle();
        // After the close button, isShown must be false; on the reopened note the bar may not
        // exist at all, so a null view also counts as hidden.
        View close = note.get().findViewById(R.id.frmtClose);
        close.performClick();
        idle();
        assertFalse(note.get().findViewById(R.id.frmtBar).isShown());
        leave(note, main);
        note = openFromList(main, "Styled");
        View bar = note.get().findViewById(R.id.frmtBar);
        assertTrue(bar == null || !bar.isShown());
    }

    @Test
    public void theNoteColourTintsTheNoteAndItsListRow() throws Exception {
        TextNote seeded = storeNote("Coloured", "text");
        ActivityController<MainActivity> main = startMain();
        ActivityController<NoteActivity> note = openFromList(main, "Coloured");
        // This menu item opens the note-colour picker; palette entry 2 is read before picking so
        // the stored and drawn colours can be compared with it.
        shadowOf(note.get()).clickMenuItem(R.id.text_color_highlight);
        idle();
        app.palette.ColorPaletteView palette = findView(latestDialog().getWindow().getDecorView(), app.palette.ColorPaletteView.class);
        int picked = paletteColors(palette)[2];
        pickColor(2);
        // The colour is expected in the stored metadata right after OK, without a save from the
        // menu.
        Integer color = stored(seeded.getId()).getColor();
        assertEquals(Integer.valueOf(picked), color);
        View root = noteFragment(note).getView();
        assertEquals(picked, ((android.graphics.drawable.GradientDrawable) root.getBackground()).getColors()[0] | 0);
        leave(note, main);
        android.graphics.drawable.Drawable rowBackground = row(main, "Coloured").getBackground().getCurrent();
        // The row background is compared with the colour at full alpha (top byte 0xff), so the row
        // shows the note colour opaque; getCurrent returns the drawable showing for the row's
        // present state.
        assertEquals(picked | 0xff000000, ((android.graphics.drawable.GradientDrawable) rowBackground).getColors()[0]);
    }

    @Test
    public void noteInfoShowsTheCounts() throws Exception {
        storeNote("Counted", "one two three\nfour");
        ActivityController<MainActivity> main = startMain();
        ActivityController<NoteActivity> note = openFromList(main, "Counted");
        shadowOf(note.get()).clickMenuItem(R.id.text_note_info);
        waitFor("info dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        String message = dialogMessage();
        // The body has 18 characters counting the line break. The message must report 4 words, 2
        // lines, 17 characters (the break not counted) and 15 without the two spaces. Whitespace
        // is collapsed first so line breaks in the message do not matter, and startsWith allows
        // for more text after.
        assertTrue(message, message.replaceAll("\\s+", " ").startsWith("Words: 4 Lines: 2 Characters: 17 Characters without spaces: 15 "));
    }

    @Test
    public void shareSendsTheTextThroughAChooser() throws Exception {
        storeNote("Shared", "share me");
        ActivityController<MainActivity> main = startMain();
        ActivityController<NoteActivity> note = openFromList(main, "Shared");
        shadowOf(note.get()).clickMenuItem(R.id.menu_share_text);
        // The share goes through a chooser, so the SEND intent is read from its EXTRA_INTENT; the
        // note body travels as plain text and the title as the subject.
        Intent chooser = shadowOf(note.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("share me", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Shared", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void deleteMovesToTheTrashOrDeletesAsTheMessageSays() throws Exception {
        // Both notes exist before the list starts; the first is deleted with the default
        // preference, the second after pref_key_confirm_delete is set to false.
        TextNote first = storeNote("Gone", "a");
        TextNote second = storeNote("Trashed", "b");
        ActivityController<MainActivity> main = startMain();
        ActivityController<NoteActivity> note = openFromList(main, "Gone");
        shadowOf(note.get()).clickMenuItem(R.id.menu_delete_note);
        idle();
        // With the default preference the dialog offers deletion for good, and afterwards the
        // storage that getAllNotes reads is empty.
        assertEquals("Delete \"Gone\" permanently?", dialogMessage());
        pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(note.get().isFinishing());
        leave(note, main);
        waitForList(main, "deleted note gone", rows -> !rows.contains("Gone"));
        assertEquals("[]", AppComponents.getInstance(context()).getNotesController().getStorage().getAllNotes().blockingGet().toString());

        // With this preference false the same menu item offers the trash instead, and afterwards
        // getAllNotes returns exactly the trashed note's id.
        setPref(R.string.pref_key_confirm_delete, false);
        note = openFromList(main, "Trashed");
        shadowOf(note.get()).clickMenuItem(R.id.menu_delete_note);
        idle();
        assertEquals("Move \"Trashed\" to the trash?", dialogMessage());
        pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        leave(note, main);
        waitForList(main, "trashed note gone", rows -> !rows.contains("Trashed"));
        assertEquals("[" + second.getId() + "]", AppComponents.getInstance(context()).getNotesController().getStorage().getAllNotes().blockingGet().toString());
    }

    @Test
    public void leavingWithUnsavedChangesAsksAndCanStopAsking() throws Exception {
        // Both preferences are off, and in that case leaving with changes is expected to bring up
        // the discard prompt instead of saving.
        setPref(R.string.pref_key_editor_override, false);
        setPref(R.string.pref_edit_savealways, false);
        storeNote("Draft", "kept");
        ActivityController<MainActivity> main = startMain();
        ActivityController<NoteActivity> note = openFromList(main, "Draft");
        body(note).setText("thrown away");
        note.get().onBackPressed();
        idle();
        assertEquals("Discard your changes?", ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The negative button cancels the leave: the activity stays open with the edit.
        pressDialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertFalse(note.get().isFinishing());

        note.get().onBackPressed();
        idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) latestDialog();
        // The second prompt is answered by clicking its first list row and then OK; the activity
        // must finish and pref_key_editor_prompt_discard must be stored as false.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(note.get().isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context())
                .getBoolean(context().getString(R.string.pref_key_editor_prompt_discard), true));
        leave(note, main);
        // Only the body was changed, so the row still shows the title "Draft".
        waitForList(main, "draft kept", rows -> rows.contains("Draft"));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {com.quanedex.notepat.shadows.PrintingShadows.LoadingWebView.class,
            com.quanedex.notepat.shadows.PrintingShadows.RecordingPrintManager.class})
    public void printHandsTheNoteToThePrintManager() throws Exception {
        // The recording shadow keeps its jobs in a static list that can outlive one test, so it is
        // cleared first; the assertion expects exactly one job, named after the note title.
        com.quanedex.notepat.shadows.PrintingShadows.RecordingPrintManager.jobs.clear();
        storeNote("Printed", "on paper");
        ActivityController<MainActivity> main = startMain();
        ActivityController<NoteActivity> note = openFromList(main, "Printed");
        shadowOf(note.get()).clickMenuItem(R.id.print_note);
        idle();
        assertEquals(java.util.Collections.singletonList("Printed"),
                com.quanedex.notepat.shadows.PrintingShadows.RecordingPrintManager.jobs);
    }

    /** Draws the view on a canvas that counts ruled lines and texts drawn outside the note's own text. */
    static class CountingCanvas extends android.graphics.Canvas {
        /**
         * lines counts every call to the four-coordinate drawLine with a Paint; texts collects
         * strings drawn through the String overload of drawText. Calls through other overloads
         * reach the plain Canvas and are not recorded.
         */
        int lines;
        List<String> texts = new ArrayList<>();

        CountingCanvas() {
            // A 1080 by 2000 ARGB bitmap gives the canvas real backing, larger than the 1080 by
            // 1000 layout used in the test.
            super(android.graphics.Bitmap.createBitmap(1080, 2000, android.graphics.Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, android.graphics.Paint paint) {
            lines++;
        }

        @Override
        public void drawText(String text, float x, float y, android.graphics.Paint paint) {
            texts.add(text);
        }
    }

    @Test
    public void displayPreferencesTakeEffectInTheNote() throws Exception {
        // Text size 30 is in scaled pixels, so the body must measure 30 times scaledDensity
        // pixels; the 0.01 tolerance covers float rounding.
        setPref(R.string.pref_text_size_key, 30);
        setPref(R.string.pref_key_keep_screen_on, true);
        setPref(R.string.settings_key_show_note_line, true);
        // Ruled lines and line numbering are on; with three lines of text the test expects at
        // least three ruled lines and the numbers "1", "2" and "3" drawn.
        setPref(R.string.settings_key_line_numbering_type, "2");
        setPref(R.string.key_text_cursor_start_pos_p, "1");
        storeNote("Shown", "line one\nline two\nline three");
        ActivityController<MainActivity> main = startMain();
        ActivityController<NoteActivity> note = openFromList(main, "Shown");
        EditText body = body(note);
        assertEquals(30 * context().getResources().getDisplayMetrics().scaledDensity, body.getTextSize(), 0.01);
        assertTrue((note.get().getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(body.length(), body.getSelectionEnd());
        // The body is measured and laid out at a fixed 1080 by 1000 before drawing, since a view
        // that has not been laid out has no size to draw into.
        body.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        body.layout(0, 0, 1080, 1000);
        CountingCanvas canvas = new CountingCanvas();
        body.draw(canvas);
        assertTrue("ruled lines: " + canvas.lines, canvas.lines >= 3);
        assertTrue(canvas.texts.toString(), canvas.texts.containsAll(java.util.Arrays.asList("1", "2", "3")));
        leave(note, main);
        // Leaving must clear the keep-screen-on flag from the note's window, so the flag does not
        // outlast the note screen.
        assertTrue((note.get().getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
    }
}
