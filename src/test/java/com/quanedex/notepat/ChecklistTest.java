/*
 * Robolectric tests of checklist notes: turning a text note into a checklist and back, then
 * editing, splitting, deleting, adding and dragging items, read mode, the new-checklist button and
 * sharing. Checklists are either seeded straight into the notes controller or made by conversion,
 * and are then opened from the main list. The helpers read the rows the RecyclerView has laid out
 * and render each one as "x text" or "- text", so a whole list can be compared as strings. Most
 * changes are checked twice: in the open screen, and again after leaving and reopening the note.
 */
package com.quanedex.notepat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.config.TestConfig;
import app.core.AppComponents;

import com.quanedex.notepat.notes.NoteRequest;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.notes.checklist.Checklist;
import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.ui.activities.NoteActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class ChecklistTest extends NoteEditingSteps {

    /**
     * Builds a checklist note in storage without the UI. Each item is inserted at the current
     * size, so the items keep the given order. The checklist is then written back to the note,
     * which is saved with notification.
     */
    private TextNote seedChecklist(String title, String... items) throws Exception {
        TextNote note = AppComponents.getInstance(context()).getNotesController().createChecklistNote();
        note.setTitle(title);
        Checklist checklist = note.getChecklist();
        for (String item : items) checklist.insertItem(checklist.size(), item);
        note.setChecklist(checklist);
        AppComponents.getInstance(context()).getNotesController().saveNoteAndNotify(note);
        return note;
    }

    /**
     * This can be null while the note is not shown as a checklist, so callers wait on it before
     * using it.
     */
    private RecyclerView checklist(ActivityController<NoteActivity> note) {
        return note.get().findViewById(R.id.note_recycler);
    }

    /**
     * Returns only the rows the RecyclerView has attached after a layout pass. This matches the
     * whole checklist only while every item fits on screen, and index i is the i-th attached row.
     */
    private List<View> items(ActivityController<NoteActivity> note) {
        RecyclerView list = checklist(note);
        waitFor("checklist shown", () -> list != null || checklist(note) != null);
        RecyclerView shown = checklist(note);
        layOut(shown);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < shown.getChildCount(); i++) rows.add(shown.getChildAt(i));
        return rows;
    }

    private List<String> itemTexts(ActivityController<NoteActivity> note) {
        List<String> texts = new ArrayList<>();
        for (View row : items(note)) {
            // A checked item becomes "x milk" and an unchecked one "- milk", so one string holds
            // both the state and the text.
            texts.add((((CheckBox) row.findViewById(R.id.item_check_checkbox)).isChecked() ? "x " : "- ")
                    + ((EditText) row.findViewById(R.id.item_check_text)).getText());
        }
        return texts;
    }

    private EditText itemText(ActivityController<NoteActivity> note, int index) {
        return items(note).get(index).findViewById(R.id.item_check_text);
    }

    @Test
    public void aTextNoteBecomesAChecklistAndBack() throws Exception {
        storeNote("Groceries", "milk\n\nbread\n");
        ActivityController<MainActivity> main = startMain();
        ActivityController<NoteActivity> note = openFromList(main, "Groceries");
        shadowOf(note.get()).clickMenuItem(R.id.menu_conv_checklist);
        // The blank line and the trailing newline of "milk\n\nbread\n" yield no items, so the
        // conversion is complete at two items.
        waitFor("conversion", () -> checklist(note) != null && checklist(note).getAdapter().getItemCount() == 2);
        assertEquals(java.util.Arrays.asList("- milk", "- bread"), itemTexts(note));
        leave(note, main);

        ActivityController<NoteActivity> reopened = openFromList(main, "Groceries");
        waitFor("checklist", () -> checklist(reopened) != null);
        assertEquals(java.util.Arrays.asList("- milk", "- bread"), itemTexts(reopened));
        // The same menu item converts the checklist back to text. The result has one line per
        // item, with no blank line or trailing newline restored.
        shadowOf(reopened.get()).clickMenuItem(R.id.menu_conv_checklist);
        waitFor("conversion back", () -> body(reopened).isShown() && body(reopened).length() > 0);
        assertEquals("milk\nbread", body(reopened).getText().toString());
        leave(reopened, main);
        ActivityController<NoteActivity> text = openFromList(main, "Groceries");
        assertEquals("milk\nbread", body(text).getText().toString());
    }

    @Test
    public void checklistChangesAreSavedAndSurviveReopening() throws Exception {
        seedChecklist("Tasks", "wash", "cook", "read");
        ActivityController<MainActivity> main = startMain();
        ActivityController<NoteActivity> note = openFromList(main, "Tasks");
        waitFor("checklist", () -> checklist(note) != null);
        assertEquals(java.util.Arrays.asList("- wash", "- cook", "- read"), itemTexts(note));

        ((CheckBox) items(note).get(0).findViewById(R.id.item_check_checkbox)).performClick();
        // Each UI change is followed by idle, so the adapter has handled it before the rows are
        // read again.
        idle();
        itemText(note, 1).setText("cook dinner");
        idle();
        // Deleting the third row, "read", leaves two rows, and the add button then appends an
        // empty third one.
        items(note).get(2).findViewById(R.id.item_check_delete).performClick();
        waitFor("item deleted", () -> items(note).size() == 2);
        note.get().findViewById(R.id.note_list_btn_add).performClick();
        waitFor("item added", () -> items(note).size() == 3);
        // Appending text that contains a newline to the new empty item splits it. "shop" stays in
        // that item and "sleep" becomes a fourth, giving the four rows expected below.
        itemText(note, 2).append("shop\nsleep");
        List<String> edited = java.util.Arrays.asList("x wash", "- cook dinner", "- shop", "- sleep");
        waitFor("item split", () -> edited.equals(itemTexts(note)));

        // drag "sleep" to the top, as ItemTouchHelper does: moves, then the drop
        RecyclerView list = checklist(note);
        // The drag is driven by calling the helper's callback in the order a touch drag would,
        // without any touch events.
        ItemTouchHelper.Callback drag = dragCallback(list);
        RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(3);
        // The dragged row starts at position 3, and each onMove takes it one place up, to 2, 1 and
        // then 0. "sleep" ends up first and the other three shift down by one.
        for (int pos = 2; pos >= 0; pos--) {
            drag.onMove(list, dragged, list.findViewHolderForAdapterPosition(pos));
        }
        // clearView is the drop, and the test expects the final order once it has run.
        drag.clearView(list, dragged);
        List<String> dropped = java.util.Arrays.asList("- sleep", "x wash", "- cook dinner", "- shop");
        waitFor("drop", () -> dropped.equals(itemTexts(note)));
        leave(note, main);

        // The reopened note shows the dropped order, the checked state and the edited text, so all
        // three were saved.
        ActivityController<NoteActivity> reopened = openFromList(main, "Tasks");
        waitFor("checklist", () -> checklist(reopened) != null);
        assertEquals(java.util.Arrays.asList("- sleep", "x wash", "- cook dinner", "- shop"), itemTexts(reopened));
        // two reads of the stored checklist are equal, and hash alike
        Checklist stored = noteTitled("Tasks").getChecklist();
        // A HashSet keeps a single element only when both reads have equal hash codes and compare
        // equal, so a size of 1 checks both at once.
        assertEquals(1, new java.util.HashSet<>(java.util.Arrays.asList(stored, noteTitled("Tasks").getChecklist())).size());
    }

    /**
     * ItemTouchHelper registers itself as an item decoration of its list. The first such
     * decoration is taken and its private callback field is read by reflection, and a list without
     * one fails the test.
     */
    private static ItemTouchHelper.Callback dragCallback(RecyclerView list) {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                try {
                    java.lang.reflect.Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
                    f.setAccessible(true);
                    return (ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(i));
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no drag helper");
    }

    @Test
    public void readModeShowsTheChecklistReadOnlyAndTheListShowsItsPreview() throws Exception {
        setPref(R.string.pref_key_reading_mode, true);
        seedChecklist("", "eggs", "tea");
        ActivityController<MainActivity> main = startMain();
        // With an empty title, the list row shows the first item, "eggs", as the preview, and that
        // same text is used to open the note.
        waitForList(main, "first item as preview", rows -> rows.equals(java.util.Collections.singletonList("eggs")));
        ActivityController<NoteActivity> note = openFromList(main, "eggs");
        waitFor("checklist", () -> checklist(note) != null);
        // In read mode the add button is gone, and both the checkbox and the text of a row are
        // disabled.
        assertEquals(View.GONE, note.get().findViewById(R.id.note_list_btn_add).getVisibility());
        assertFalse(items(note).get(0).findViewById(R.id.item_check_checkbox).isEnabled());
        assertFalse(itemText(note, 0).isEnabled());
    }

    @Test
    public void theNewChecklistButtonFollowsTheConfigAndCreatesAChecklist() throws Exception {
        ActivityController<MainActivity> main = startMain();
        assertEquals(View.GONE, main.get().findViewById(R.id.fab_new_checklist).getVisibility());

        TestConfig.set(context(), AppConfigParam.CHECKLIST_FAB, 3L); // option, on by default
        // A fresh main screen is started after the config change, and only this one is expected to
        // show the button.
        main = startMain();
        View button = main.get().findViewById(R.id.fab_new_checklist);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        idle();
        // The click starts the note screen. Its request bundle names the new note, opened in edit
        // mode, and that note's stored checklist is empty.
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        NoteRequest request = NoteRequest.fromBundle(open.getBundleExtra("txtNoteOpenReqBundle"));
        assertTrue(request.editMode);
        Checklist created = AppComponents.getInstance(context()).getNotesController().getTextNote(request.noteId).getChecklist();
        assertEquals(0, created.size());
    }

    @Test
    public void shareSendsTheChecklistAsMarkdown() throws Exception {
        seedChecklist("Share list", "one", "two");
        ActivityController<MainActivity> main = startMain();
        ActivityController<NoteActivity> note = openFromList(main, "Share list");
        waitFor("checklist", () -> checklist(note) != null);
        ((CheckBox) items(note).get(1).findViewById(R.id.item_check_checkbox)).performClick();
        idle();
        shadowOf(note.get()).clickMenuItem(R.id.menu_share_text);
        // Sharing goes through a chooser, whose EXTRA_INTENT holds the actual send intent.
        Intent send = shadowOf(note.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Items are written as Markdown task-list lines, "- [ ] " when unchecked and "- [x] " when
        // checked. trim drops surrounding whitespace such as a trailing newline.
        assertEquals("- [ ] one\n- [x] two", send.getStringExtra(Intent.EXTRA_TEXT).trim());
    }
}
