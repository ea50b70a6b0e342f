/*
 * Runs the main note list and the trash under Robolectric. Before each test, addNotes stores three
 * notes with fixed edit times, colours and distinct creation times. Each test drives long presses,
 * row taps, selection-bar items, toolbar menus and dialogs. It then checks the selection count,
 * row activation, toasts, started intents and what the notes repository and its storage hold. Rows
 * are found by the text of a title view after the RecyclerView is laid out, so only attached rows
 * are seen. Results that can arrive after a click returns are polled with waitFor rather than read
 * once.
 */
package com.quanedex.notepat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.categories.CategoryRepository;
import app.core.AppComponents;
import app.palette.DarkPaletteView;

import com.google.android.material.navigation.NavigationView;
import com.quanedex.notepat.importexport.ImportExportActivity;
import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.notes.WelcomeNote;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/** Selecting notes on the main list, the trash and sorting. */
public class NoteSelectionTest extends AppTestCase {

    /**
     * The repository and the three notes are set up afresh before every test by addNotes.
     */
    private NoteRepository2 notes;
    private TextNote alpha;
    private TextNote beta;
    private TextNote gamma;

    @Before
    public void addNotes() throws Exception {
        // WelcomeNote.markAdded is called with the current date before any screen starts; the
        // title checks below expect the list to hold only the three notes added here.
        WelcomeNote.markAdded(context(), new Date());
        notes = AppComponents.getInstance(context()).getNotesController();
        long now = System.currentTimeMillis();
        // Edit times: beta is newest (now − 1000), then Gamma (now − 2000), then Alpha (now −
        // 3000); creation order is Alpha, beta, Gamma. Only beta and Gamma get a colour, palette
        // entries 5 and 2, which fixes every expected order below.
        alpha = addNote("Alpha", "first text", now - 3000, null);
        beta = addNote("beta", "second text", now - 1000, DarkPaletteView.DARK_COLORS[5]);
        gamma = addNote("Gamma", "third text", now - 2000, DarkPaletteView.DARK_COLORS[2]);
    }

    private TextNote addNote(String title, String text, long edited, Integer color) throws Exception {
        // The edit time is set before saveNote, and the expected edit-time orders depend on it
        // being kept as given.
        TextNote note = notes.createTextNote();
        note.setTitle(title);
        note.setText(text);
        note.setColor(color);
        note.setLastEditTime(new Date(edited));
        notes.saveNote(note, false);
        Thread.sleep(5); // distinct creation times
        return note;
    }

    // --- the main list

    @Test
    public void longPressStartsSelectionModeSelectAllTogglesAndTheTitleCounts() {
        Activity main = startMain().get();
        RecyclerView list = main.findViewById(R.id.listViewNotes);
        waitFor("the rows", () -> listRow(list, "Alpha") != null);
        listRow(list, "Alpha").performLongClick();
        idle();
        // The selection bar's title is the number of selected notes, and the long-pressed row is
        // shown as activated.
        assertEquals("1", selectionBar(main).getTitle().toString());
        assertTrue(listRow(list, "Alpha").isActivated());

        listRow(list, "beta").performClick();
        idle();
        assertEquals("2", selectionBar(main).getTitle().toString());
        // Select all acts as a toggle: from a partial selection it selects all three, and pressed
        // again it clears the selection to 0 while the bar stays open.
        clickSelectionItem(main, R.id.menu_item_selectAll);
        assertEquals("3", selectionBar(main).getTitle().toString());
        assertTrue(listRow(list, "Gamma").isActivated());
        clickSelectionItem(main, R.id.menu_item_selectAll);
        assertEquals("0", selectionBar(main).getTitle().toString());
        assertFalse(listRow(list, "Alpha").isActivated());
    }

    @Test
    public void deletingTheSelectionMovesItToTheTrashOrDeletesItAsThePreferenceSays() throws Exception {
        Activity main = startMain().get();
        RecyclerView list = main.findViewById(R.id.listViewNotes);
        waitFor("the rows", () -> listRow(list, "Alpha") != null);
        listRow(list, "Alpha").performLongClick();
        idle();
        // With the default preference the confirmation is the move-to-trash message, and the
        // note's id ends up in the list that trashIds reads.
        clickSelectionItem(main, R.id.menu_item_toggleChecked_delete);
        assertEquals(main.getString(R.string.message_confirm_move_to_trash), dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the row to go", () -> list.getAdapter().getItemCount() == 2);
        assertFalse(notes.getNoteIds().contains(alpha.getId()));
        assertEquals(Arrays.asList(alpha.getId()), trashIds());

        // commit writes the preference synchronously, so it is in force before the next delete;
        // with it false the confirmation is the delete message, and beta skips the trash, leaving
        // only Alpha's id there.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.prefs_key_showConfirmDeleteMsg), false).commit();
        listRow(list, "beta").performLongClick();
        idle();
        clickSelectionItem(main, R.id.menu_item_toggleChecked_delete);
        assertEquals(main.getString(R.string.message_confirm_delete), dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the row to go", () -> list.getAdapter().getItemCount() == 1);
        assertFalse(notes.getNoteIds().contains(beta.getId()));
        assertEquals("deleted for good, not in the trash", Arrays.asList(alpha.getId()), trashIds());
    }

    @Test
    public void theSelectionIsExportedGivenCategoriesAndColoured() throws Exception {
        CategoryRepository categories = AppComponents.getInstance(context()).getCategoryRepository();
        // createCategory's result is read as a Number and widened to long, the id the category
        // link is later compared with.
        long work = ((Number) categories.createCategory("Work").blockingGet()).longValue();
        Activity main = startMain().get();
        RecyclerView list = main.findViewById(R.id.listViewNotes);
        waitFor("the rows", () -> listRow(list, "Alpha") != null);

        // export
        listRow(list, "Alpha").performLongClick();
        listRow(list, "beta").performClick();
        idle();
        clickSelectionItem(main, R.id.menu_item_exportNotesToFile);
        // Exporting starts ImportExportActivity with isExport true and the selected ids in
        // noteIds; a set comparison ignores their order, and the selection bar must be gone or
        // hidden afterwards.
        Intent export = shadowOf(main).getNextStartedActivity();
        assertEquals(ImportExportActivity.class.getName(), export.getComponent().getClassName());
        assertTrue(export.getBooleanExtra("isExport", false));
        String[] ids = export.getStringArrayExtra("noteIds");
        assertEquals(new HashSet<>(Arrays.asList(alpha.getId(), beta.getId())), new HashSet<>(Arrays.asList(ids)));
        assertTrue("the export ends the selection", selectionBar(main) == null || !selectionBar(main).isShown());

        // categories
        listRow(list, "Gamma").performLongClick();
        idle();
        clickSelectionItem(main, R.id.menu_item_selectCategory);
        waitFor("the category picker", () -> ShadowDialog.getLatestDialog() != null
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Work") != null);
        // The category row is the parent of the TextView showing "Work"; its chk_selected box is
        // clicked before OK.
        View categoryRow = (View) findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Work").getParent();
        categoryRow.findViewById(R.id.chk_selected).performClick();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the message", () -> main.getString(R.string.categories_set_success).equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one link is expected, pointing at the id of the "Work" category.
        Collection<?> links = (Collection<?>) categories.getCategoriesFor(gamma.getId()).blockingGet();
        assertEquals(1, links.size());
        assertEquals(work, ((app.categories.NoteCategoryLink) links.iterator().next()).categoryId);

        // colour
        listRow(list, "Gamma").performLongClick();
        idle();
        clickSelectionItem(main, R.id.menu_item_chooseNoteColor);
        // The colour picker holds a DarkPaletteView; DARK_COLORS[7] must be stored on Gamma right
        // after OK.
        DarkPaletteView palette = findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), DarkPaletteView.class);
        palette.setSelectedColor(DarkPaletteView.DARK_COLORS[7]); // what a tap on that cell does
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Integer.valueOf(DarkPaletteView.DARK_COLORS[7]), notes.getTextNote(gamma.getId()).getColor());
    }

    @Test
    public void theListFollowsTheSortOrderChosenInTheMenuAndKeepsIt() {
        ActivityController<MainActivity> controller = startMain();
        Activity main = controller.get();
        RecyclerView list = main.findViewById(R.id.listViewNotes);
        waitFor("the rows", () -> listRow(list, "Alpha") != null);
        // The default order is by last edit, newest first: beta (now − 1000), Gamma (now − 2000),
        // Alpha (now − 3000).
        assertEquals("newest edit first by default", Arrays.asList("beta", "Gamma", "Alpha"), titles(list));

        // One expected order per choice, in the dialog's order. The title sort ignores case, so
        // "beta" falls between "Alpha" and "Gamma". Creation order comes from addNotes. The colour
        // sort puts Gamma (entry 2) before beta (entry 5) and Alpha, which has no colour, last.
        List<List<String>> expected = Arrays.asList(
                Arrays.asList("beta", "Gamma", "Alpha"),  // edited, newest first
                Arrays.asList("Alpha", "Gamma", "beta"),  // edited, oldest first
                Arrays.asList("Alpha", "beta", "Gamma"),  // title A to Z, ignoring case
                Arrays.asList("Gamma", "beta", "Alpha"),  // title Z to A
                Arrays.asList("Gamma", "beta", "Alpha"),  // created, newest first
                Arrays.asList("Alpha", "beta", "Gamma"),  // created, oldest first
                Arrays.asList("Gamma", "beta", "Alpha")); // colour, by palette place, no colour last
        for (int choice = 0; choice < expected.size(); choice++) {
            toolbar(main).getMenu().performIdentifierAction(R.id.note_list_menu_sort, 0);
            idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView choices = dialog.getListView();
            assertEquals(7, choices.getCount());
            // Each pass reopens the sort dialog, which must list seven choices, clicks choice i as
            // a tap would (view, position and item id), confirms with OK and waits until the rows
            // match.
            choices.performItemClick(choices.getChildAt(choice), choice, choices.getItemIdAtPosition(choice));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            final List<String> order = expected.get(choice);
            waitFor("order " + choice, () -> order.equals(titles(list)));
        }

        // the last choice (colour) is kept for the next start
        controller.pause().stop().destroy();
        restartProcess();
        Activity again = startMain().get();
        RecyclerView list2 = again.findViewById(R.id.listViewNotes);
        waitFor("the kept order", () -> Arrays.asList("Gamma", "beta", "Alpha").equals(titles(list2)));
    }

    // --- the trash

    @Test
    public void theTrashListsTheDeletedNotesNewestFirstWithTitleAndPreview() throws Exception {
        // This note has an empty title and the newest edit time, so it heads the trash and its row
        // shows its text in place of a title.
        TextNote untitled = addNote("", "only a preview", System.currentTimeMillis(), null);
        notes.deleteNotes(Arrays.asList(alpha.getId(), beta.getId(), untitled.getId()));
        Activity main = startMain().get();
        RecyclerView trash = openTrash(main);

        // Trash order is newest edit first: the untitled note (now), beta (now − 1000), Alpha (now
        // − 3000). Row 1 is beta, whose subtitle must begin with the last-edit label.
        assertEquals(Arrays.asList("only a preview", "beta", "Alpha"), trashTitles(trash));
        TextView edited = trash.getChildAt(1).findViewById(R.id.subTitle);
        assertTrue(edited.getText().toString().startsWith(main.getString(R.string.last_edit)));
        assertEquals(main.getString(R.string.note_list_title), toolbar(main).getTitle().toString());
    }

    @Test
    public void aTrashedNoteIsRestoredOrDeletedForeverFromItsDialog() throws Exception {
        notes.deleteNotes(Arrays.asList(alpha.getId(), beta.getId()));
        Activity main = startMain().get();
        RecyclerView trash = openTrash(main);

        // Tapping a trashed row opens a dialog with its title and text and a radio group that
        // chooses what the positive button does.
        trashRow(trash, "Alpha").performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Alpha", ((TextView) dialog.findViewById(R.id.note_title)).getText().toString());
        assertEquals("first text", ((TextView) dialog.findViewById(R.id.note_summary)).getText().toString());
        ((RadioGroup) dialog.findViewById(R.id.note_delete_options)).check(R.id.note_restore);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the restored note", () -> notes.getNoteIds().contains(alpha.getId()));
        assertEquals(String.format(main.getString(R.string.restore_sel_success_fmt), 1), ShadowToast.getTextOfLatestToast());
        assertEquals("first text", notes.getTextNote(alpha.getId()).getText());
        waitFor("the row to go", () -> trash.getAdapter().getItemCount() == 1);

        trashRow(trash, "beta").performClick();
        idle();
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.note_delete_options)).check(R.id.note_delete_forever);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(String.format(main.getString(R.string.delete_note_forever_dialog), "beta"), dialogMessage());
        assertTrue(trashIds().contains(beta.getId()));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the purged note", () -> trashIds().isEmpty());
        assertFalse(notes.getNoteIds().contains(beta.getId()));
        assertEquals(String.format(main.getString(R.string.purge_sel_success_fmt), 1), ShadowToast.getTextOfLatestToast());
        waitFor("the empty trash", () -> trash.getAdapter().getItemCount() == 0);
    }

    @Test
    public void selectedTrashedNotesAreRestoredDeletedForeverOrShared() throws Exception {
        notes.deleteNotes(Arrays.asList(alpha.getId(), beta.getId(), gamma.getId()));
        Activity main = startMain().get();
        RecyclerView trash = openTrash(main);

        // The trash has its own selection bar with the same count title; select_all selects all
        // three trashed notes.
        trashRow(trash, "Alpha").performLongClick();
        idle();
        assertEquals("1", selectionBar(main).getTitle().toString());
        clickSelectionItem(main, R.id.select_all);
        assertEquals("3", selectionBar(main).getTitle().toString());
        // Sharing the selection starts ImportExportActivity with every selected id, three here.
        clickSelectionItem(main, R.id.share_selected);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(ImportExportActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(3, share.getStringArrayExtra("noteIds").length);

        // A new selection of Alpha alone is restored after confirmation, which leaves two notes in
        // the trash and puts Alpha back among the repository's notes.
        trashRow(trash, "Alpha").performLongClick();
        idle();
        clickSelectionItem(main, R.id.restore_selected);
        assertEquals(main.getString(R.string.restore_sel_notes_confirm), dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the message", () -> String.format(main.getString(R.string.restore_sel_success_fmt), 1)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(notes.getNoteIds().contains(alpha.getId()));
        assertEquals(2, trashIds().size());

        // The adapter is waited on first so the rows match storage before beta is long-pressed.
        waitFor("the row to go", () -> trash.getAdapter().getItemCount() == 2);
        trashRow(trash, "beta").performLongClick();
        idle();
        clickSelectionItem(main, R.id.delete_selected);
        assertEquals(main.getString(R.string.confirm_delete_selected), dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the message", () -> String.format(main.getString(R.string.purge_sel_success_fmt), 1)
                .equals(ShadowToast.getTextOfLatestToast()));
        // Purging beta leaves only Gamma in the trash and beta in neither the trash nor the notes.
        assertEquals(Arrays.asList(gamma.getId()), trashIds());
        assertFalse(notes.getNoteIds().contains(beta.getId()));
    }

    @Test
    public void theTrashMenuRestoresDeletesAndSharesAllAfterConfirmation() throws Exception {
        notes.deleteNotes(Arrays.asList(alpha.getId(), beta.getId()));
        Activity main = startMain().get();
        RecyclerView trash = openTrash(main);

        // The trash toolbar menu acts on every trashed note: share_all sends both ids at once,
        // while restore_all and delete_all each ask for confirmation first.
        toolbar(main).getMenu().performIdentifierAction(R.id.share_all, 0);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(2, share.getStringArrayExtra("noteIds").length);

        toolbar(main).getMenu().performIdentifierAction(R.id.restore_all, 0);
        idle();
        assertEquals(main.getString(R.string.confirm_restore_all), dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the message", () -> String.format(main.getString(R.string.restore_sel_success_fmt), 2)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(notes.getNoteIds().containsAll(Arrays.asList(alpha.getId(), beta.getId())));
        assertTrue(trashIds().isEmpty());

        // Alpha and Gamma are trashed again so delete_all has two notes to purge; beta, restored
        // above, is then the only note left.
        notes.deleteNotes(Arrays.asList(alpha.getId(), gamma.getId()));
        waitFor("the trashed rows", () -> trash.getAdapter().getItemCount() == 2);
        toolbar(main).getMenu().performIdentifierAction(R.id.delete_all, 0);
        idle();
        assertEquals(main.getString(R.string.confirm_purge_all), dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the message", () -> String.format(main.getString(R.string.purge_sel_success_fmt), 2)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(trashIds().isEmpty());
        assertEquals(Arrays.asList(beta.getId()), notes.getNoteIds());
        waitFor("the empty trash", () -> trash.getAdapter().getItemCount() == 0);
    }

    // --- helpers

    private List<String> trashIds() {
        // Copies the ids that getStorage().getAllNotes() returns into a new list; the unchecked
        // cast treats its result as a collection of strings.
        return new ArrayList<>((Collection<String>) notes.getStorage().getAllNotes().blockingGet());
    }

    private static RecyclerView openTrash(Activity main) {
        // The trash opens through the navigation item nav_test, and its list is
        // nav_fragment_recycler_view; the test fails at once if that view is absent.
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_test, 0);
        idle();
        RecyclerView trash = main.findViewById(R.id.nav_fragment_recycler_view);
        assertNotNull(trash);
        return trash;
    }

    private static Toolbar toolbar(Activity activity) {
        return activity.findViewById(R.id.toolbar);
    }

    private static void layout(RecyclerView list) {
        // idle runs pending work such as adapter updates before layOut is called, so the children
        // read afterwards reflect them.
        idle();
        layOut(list);
    }

    private static View listRow(RecyclerView list, String title) {
        return rowWith(list, R.id.note_titleView, title);
    }

    private static View trashRow(RecyclerView list, String title) {
        return rowWith(list, R.id.title, title);
    }

    private static View rowWith(RecyclerView list, int id, String title) {
        // Scans only the attached children for one whose view with this id shows exactly this
        // title, and returns null when none does, which lets waitFor conditions poll while rows
        // are still loading.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null && title.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static List<String> titles(RecyclerView list) {
        return textsOf(list, R.id.note_titleView);
    }

    private static List<String> trashTitles(RecyclerView list) {
        return textsOf(list, R.id.title);
    }

    private static List<String> textsOf(RecyclerView list, int id) {
        // Reads the texts in the list's child order; a child without a view of this id throws
        // NullPointerException.
        layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static ActionBarContextView selectionBar(Activity activity) {
        // The bar is looked up in the window's decor on every call, so a bar opened by a later
        // action is found.
        return findView(activity.getWindow().getDecorView(), ActionBarContextView.class);
    }

    /** Taps an item of the selection bar (its menu holds the items shown and those in the overflow). */
    private static void clickSelectionItem(Activity activity, int id) {
        // performIdentifierAction must return true, meaning the menu had the item and handled it;
        // idle then runs the dialog or update the item started.
        ActionMenuView items = findView(selectionBar(activity), ActionMenuView.class);
        assertTrue(items.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    private static TextView findText(View root, String text) {
        // Searches the tree under root for a TextView whose text equals the given string exactly.
        return (TextView) findView(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
    }
}
