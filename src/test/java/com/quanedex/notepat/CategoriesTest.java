/*
 * Robolectric tests drive the main and note screens as a user would and check category behaviour
 * against the `CategoryRepository`: creating, renaming, reordering and deleting categories,
 * assigning them to one note or to several selected notes through the picker dialog, filtering the
 * note list from the navigation drawer, showing category lines in note rows, and keeping data
 * across a restart. Static helpers read state back out of the views (drawer submenu titles,
 * manager rows, note rows). To do that they force a measure and layout on each `RecyclerView`, so
 * its child rows exist. Tests seed data by blocking on repository calls with `blockingGet` or
 * `blockingAwait`, then compare the helpers' lists with expected names.
 */
package com.quanedex.notepat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import android.view.ActionMode;
import android.widget.CheckBox;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.categories.CategoryRepository;
import app.categories.NoteCategoryLink;
import app.core.AppComponents;
import android.content.Intent;

import com.quanedex.notepat.categories.NoteCategory;
import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.ui.activities.NoteActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class CategoriesTest extends AppTestCase {

    /** Chooses a drawer entry as a tap on it would. */
    static void drawer(MainActivity activity, int id) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // `performIdentifierAction` returns false when no item with this id exists or nothing
        // handles it, so a wrong id fails here, and the message carries the id.
        assertTrue("drawer entry " + id, nav.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    static List<String> drawerCategories(MainActivity activity) {
        // Reads the submenu under the categories entry of the drawer's menu, not the drawer's
        // views.
        Menu sub = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_categories).getSubMenu();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sub.size(); i++) {
            // Only items in the `nav_categories` group are kept, so other entries sharing this
            // submenu stay out of the returned names.
            if (sub.getItem(i).getGroupId() == R.id.nav_categories) names.add(sub.getItem(i).getTitle().toString());
        }
        return names;
    }

    static List<String> managerRows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.category_list);
        // Measure and layout with fixed bounds make the list create its child rows; without this
        // `getChildCount()` can be zero. Only rows that fit within the 1000 by 2000 area are
        // returned.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text_name)).getText().toString());
        }
        return names;
    }

    static void addCategory(MainActivity activity, String name) {
        ((EditText) activity.findViewById(R.id.new_category_name)).setText(name);
        // No waiting here; each caller checks the outcome itself through `waitFor`.
        activity.findViewById(R.id.add_category).performClick();
    }

    @Test
    public void theDatabaseKeepsCategoriesAcrossARestart() {
        MainActivity main = startMain().get();
        drawer(main, R.id.nav_home);
        addCategory(main, "Work");
        // The category must reach the drawer before the restart, so the restart tests stored data
        // rather than an add still in flight.
        waitFor("the new category in the drawer", () -> drawerCategories(main).contains("Work"));

        restartProcess();
        MainActivity again = startMain().get();
        // Comparing for equality rather than `contains` also proves the restart brought back no
        // duplicate or extra category.
        waitFor("the stored category after the restart", () -> drawerCategories(again).equals(java.util.Arrays.asList("Work")));
        assertTrue(context().getDatabasePath("app.db").exists());
    }

    @Test
    public void addingANameThatExistsKeepsOneCategory() {
        MainActivity main = startMain().get();
        drawer(main, R.id.nav_home);
        addCategory(main, "Work");
        waitFor("Work", () -> managerRows(main).equals(Arrays.asList("Work")));
        addCategory(main, "Work");
        EditText input = main.findViewById(R.id.new_category_name);
        // A second add of the same name leaves the rows unchanged. The cleared input field is
        // therefore the signal that the click was handled before the count is read.
        waitFor("the second add done", () -> input.getText().length() == 0);
        CategoryRepository repository = AppComponents.getInstance(main).getCategoryRepository();
        // Exactly one stored category shows the duplicate name was not inserted again.
        assertEquals(1, ((List) repository.getCategories().blockingGet()).size());
    }

    static RecyclerView noteList(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.listViewNotes);
        // Unlike `managerRows`, this uses exact specs of 1000 by 4000, giving the note list a real
        // size so its rows are laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    /** The titles of the listed notes, each with its category line when shown ("title [cats]"). */
    static List<String> noteRows(MainActivity activity) {
        RecyclerView list = noteList(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.note_titleView);
            TextView cats = row.findViewById(R.id.note_categoriesView);
            // Children without a title view are skipped instead of failing the lookup.
            if (title == null) continue;
            String text = title.getText().toString();
            // For example, title "Alpha" with a visible category line "Work" yields "Alpha
            // [Work]"; a hidden line yields just "Alpha".
            if (cats != null && cats.getVisibility() == View.VISIBLE) text += " [" + cats.getText() + "]";
            rows.add(text);
        }
        return rows;
    }

    @Test
    public void categoriesAreCreatedRenamedReorderedAndDeletedInTheManager() {
        MainActivity main = startMain().get();
        drawer(main, R.id.nav_home);
        // The floating button stays hidden while the category manager is on screen.
        assertFalse("the new-note button stays with the note list", main.findViewById(R.id.fab_new_note).isShown());
        addCategory(main, "Home");
        waitFor("Home", () -> managerRows(main).equals(Arrays.asList("Home")));
        addCategory(main, "Work");
        waitFor("Work", () -> managerRows(main).equals(Arrays.asList("Home", "Work")));
        addCategory(main, "Ideas");
        waitFor("Ideas", () -> managerRows(main).equals(Arrays.asList("Home", "Work", "Ideas")));

        // rename: a row click opens the editor; empty and taken names are refused with the message
        RecyclerView list = main.findViewById(R.id.category_list);
        // Row 0 is "Home", the first one added, so the editor must open prefilled with that name.
        list.getChildAt(0).findViewById(R.id.row).performClick();
        idle();
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = editor.findViewById(R.id.input_view);
        assertEquals("Home", input.getText().toString());
        // Both an empty name and one already taken ("Work") must show the same `msg_name_exists`
        // text and keep the dialog open.
        for (String refused : new String[] {"", "Work"}) {
            input.setText(refused);
            editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            TextView error = editor.findViewById(R.id.error_view);
            assertEquals(main.getString(R.string.msg_name_exists), error.getText().toString());
            assertTrue(editor.isShowing());
        }
        input.setText("House");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the renamed category", () -> managerRows(main).equals(Arrays.asList("House", "Work", "Ideas")));
        // The dialog closes only after an accepted name, unlike the refused ones above.
        waitFor("the editor closed", () -> !editor.isShowing());

        // reorder: "Ideas" up one place
        list.getChildAt(2).findViewById(R.id.btn_option).performClick();
        idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(2, 0);  // move up
        waitFor("Ideas moved up", () -> managerRows(main).equals(Arrays.asList("House", "Ideas", "Work")));

        // delete "Work" (its link to a note goes with it)
        CategoryRepository repository = AppComponents.getInstance(main).getCategoryRepository();
        // Position 2 is expected to be "Work", matching the order the manager shows after the
        // move.
        long workId = ((NoteCategory) ((List) repository.getCategories().blockingGet()).get(2)).id;
        // A link from the note id "n1" to "Work" is stored, so the deletion below must also remove
        // it.
        repository.setCategories(Collections.singletonMap("n1", new HashSet<>(Arrays.asList(workId)))).blockingAwait();
        list.getChildAt(2).findViewById(R.id.btn_option).performClick();
        idle();
        // Item 4 of the popup for the "Work" row leads to the confirmation dialog accepted next.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(4, 0);
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("Work deleted", () -> managerRows(main).equals(Arrays.asList("House", "Ideas")));
        // The link list's first emission must be empty once the category is gone.
        waitFor("its links gone", () -> ((List) repository.getCategoryLinks().blockingFirst()).isEmpty());
        // The drawer reflects the deletion as well as the manager.
        assertEquals(Arrays.asList("House", "Ideas"), drawerCategories(main));
    }

    @Test
    public void anOpenNoteGetsItsCategoriesFromThePickerPreselected() throws Exception {
        MainActivity main = startMain().get();
        String id = storeNote("Shopping", "").getId();
        NoteActivity note = openFromList(main, "Shopping");
        // no categories yet: the picker's message instead
        shadowOf(note).clickMenuItem(R.id.note_apply_category);
        // With no categories stored, the picker action shows a dialog with `no_categories_message`
        // instead of a list.
        waitFor("the no-categories message", () -> ShadowDialog.getLatestDialog() != null);
        assertTrue(dialogText().contains(main.getString(R.string.no_categories_message)));
        ShadowDialog.getLatestDialog().dismiss();
        CategoryRepository repository = AppComponents.getInstance(main).getCategoryRepository();
        // Created in this order, so picker rows 0 and 1 are "Home" and "Work" below.
        long home = (Long) repository.createCategory("Home").blockingGet();
        long work = (Long) repository.createCategory("Work").blockingGet();
        // "Work" is linked before the picker opens, so its checkbox must start checked.
        repository.setCategories(Collections.singletonMap(id, new HashSet<>(Arrays.asList(work)))).blockingAwait();
        // Clears the record of the dismissed message dialog, so the wait below cannot be satisfied
        // by that old dialog.
        ShadowDialog.reset();

        shadowOf(note).clickMenuItem(R.id.note_apply_category);
        waitFor("the picker", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView rows = findView(picker.getWindow().getDecorView(), RecyclerView.class);
        // Layout runs inside the condition, so every check lays the rows out again while the
        // adapter fills.
        waitFor("the picker's rows", () -> { rows.measure(0, 0); rows.layout(0, 0, 1000, 1000); return rows.getChildCount() == 2; });
        CheckBox homeBox = rows.getChildAt(0).findViewById(R.id.chk_selected);
        CheckBox workBox = rows.getChildAt(1).findViewById(R.id.chk_selected);
        assertFalse(homeBox.isChecked());
        assertTrue(workBox.isChecked());
        homeBox.performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Checking "Home" adds to the note's links; "Work" stays linked, giving both ids.
        waitFor("both links stored", () -> linkedCategories(repository, id).equals(new HashSet<>(Arrays.asList(home, work))));
    }

    /** Taps the note's row in the list and starts the note screen it asks for. */
    static NoteActivity openFromList(MainActivity main, String title) {
        tapNote(main, title);
        // Robolectric records the started intent instead of launching it, so the note screen is
        // built from that intent below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), intent.getComponent().getClassName());
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
        idle();
        return note;
    }

    /** Taps the note's row in the list (the list reloaded first). */
    static void tapNote(MainActivity main, String title) {
        main.onActivityResult(1001, 0, null);
        waitFor(title + " listed", () -> titles(main).contains(title));
        RecyclerView list = noteList(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.note_titleView);
            // Every row whose title matches is clicked, not only the first.
            if (row != null && row.getText().toString().equals(title)) list.getChildAt(i).performClick();
        }
        idle();
    }

    static Set<Long> linkedCategories(CategoryRepository repository, String noteId) {
        Set<Long> ids = new HashSet<>();
        // Keeps only each link's `categoryId`; a set removes repeats.
        for (Object link : (List) repository.getCategoriesFor(noteId).blockingGet()) ids.add(((NoteCategoryLink) link).categoryId);
        return ids;
    }

    static String dialogText() {
        StringBuilder text = new StringBuilder();
        // Returns an empty string when no dialog has been shown.
        if (ShadowDialog.getLatestDialog() == null) return "";
        // Gathers the text found under the latest dialog's decor view, through `collectText`.
        collectText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    @Test
    public void selectedNotesGetTheChosenCategories() throws Exception {
        MainActivity main = startMain().get();
        CategoryRepository repository = AppComponents.getInstance(main).getCategoryRepository();
        long work = (Long) repository.createCategory("Work").blockingGet();
        String a = storeNote("Alpha", "").getId();
        String b = storeNote("Beta", "").getId();
        main.onActivityResult(1001, 0, null);  // the list reloads as after a note screen
        waitFor("the notes listed", () -> noteRows(main).containsAll(Arrays.asList("Alpha", "Beta")));

        RecyclerView list = noteList(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.note_titleView);
            // A long click on "Alpha" starts selection. The plain click on "Beta" below is
            // expected to add it, as the final wait needs both notes linked.
            if (title.getText().toString().equals("Alpha")) list.getChildAt(i).performLongClick();
        }
        idle();
        for (int i = 0; i < noteList(main).getChildCount(); i++) {
            View row = noteList(main).getChildAt(i);
            if (((TextView) row.findViewById(R.id.note_titleView)).getText().toString().equals("Beta")) row.performClick();
        }
        idle();
        // The fragment's `actionMode` field is read by reflection to reach the menu of the
        // selection bar.
        ActionMode mode = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentById(R.id.nav_fragment_container), "actionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_item_selectCategory, 0);
        waitFor("the picker", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView rows = findView(picker.getWindow().getDecorView(), RecyclerView.class);
        // With only "Work" created, the picker must show exactly one row.
        waitFor("the picker's rows", () -> { rows.measure(0, 0); rows.layout(0, 0, 1000, 1000); return rows.getChildCount() == 1; });
        rows.getChildAt(0).findViewById(R.id.chk_selected).performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("both notes in Work", () -> linkedCategories(repository, a).equals(Collections.singleton(work))
                && linkedCategories(repository, b).equals(Collections.singleton(work)));
    }

    @Test
    public void theDrawerFiltersTheListByCategoryAndRemembersTheChoice() throws Exception {
        // the setting "open the last chosen category" on: the choice comes back after a restart
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.pref_open_last_opened_category_key), true).commit();
        MainActivity main = startMain().get();
        CategoryRepository repository = AppComponents.getInstance(main).getCategoryRepository();
        long work = (Long) repository.createCategory("Work").blockingGet();
        String a = storeNote("Alpha", "").getId();
        storeNote("Beta", "").getId();
        repository.setCategories(Collections.singletonMap(a, new HashSet<>(Arrays.asList(work)))).blockingAwait();
        waitFor("Work in the drawer", () -> drawerCategories(main).contains("Work"));

        // Choosing drawer entry 1 must leave only "Alpha", the one note linked to "Work".
        drawer(main, 1);
        waitFor("only Alpha", () -> titles(main).equals(Arrays.asList("Alpha")));
        drawer(main, R.id.nav_submenu_open_category_notes);
        // This entry lists notes without any category: "Beta" but not "Alpha".
        waitFor("the uncategorized notes", () -> titles(main).contains("Beta") && !titles(main).contains("Alpha"));
        drawer(main, R.id.nav_defaultcategory);
        // The default entry lists every note again.
        waitFor("all notes", () -> titles(main).containsAll(Arrays.asList("Alpha", "Beta")));
        // Ends on the "Work" filter, so that is the choice remembered across the restart.
        drawer(main, 1);
        waitFor("only Alpha again", () -> titles(main).equals(Arrays.asList("Alpha")));

        restartProcess();
        MainActivity again = startMain().get();
        // With the setting on, the new process opens on the same filter, listing only "Alpha".
        waitFor("the remembered category", () -> titles(again).equals(Arrays.asList("Alpha")));
    }

    static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        // Strips a trailing category part, so "Alpha [Work]" becomes "Alpha".
        for (String row : noteRows(activity)) titles.add(row.replaceAll(" \\[.*\\]$", ""));
        return titles;
    }

    @Test
    public void rowsShowTheirCategoriesWhenThePreferenceIsOn() throws Exception {
        MainActivity main = startMain().get();
        CategoryRepository repository = AppComponents.getInstance(main).getCategoryRepository();
        long work = (Long) repository.createCategory("Work").blockingGet();
        String a = storeNote("Alpha", "").getId();
        storeNote("Beta", "").getId();
        repository.setCategories(Collections.singletonMap(a, new HashSet<>(Arrays.asList(work)))).blockingAwait();
        main.onActivityResult(1001, 0, null);
        // With the preference at its default, the linked note shows its category line and the
        // unlinked one shows none.
        waitFor("Alpha with its category", () -> noteRows(main).contains("Alpha [Work]") && noteRows(main).contains("Beta"));

        // Turns the setting off; the list reload after it must drop the category line.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.preference_letShowCategoriesInList), false).commit();
        main.onActivityResult(1001, 0, null);
        waitFor("no category line", () -> noteRows(main).contains("Alpha") && !noteRows(main).contains("Alpha [Work]"));
    }

    @Test
    public void deletingANoteForGoodRemovesItsCategoryLinks() throws Exception {
        MainActivity main = startMain().get();
        CategoryRepository repository = AppComponents.getInstance(main).getCategoryRepository();
        long work = (Long) repository.createCategory("Work").blockingGet();
        String a = storeNote("Alpha", "").getId();
        repository.setCategories(Collections.singletonMap(a, new HashSet<>(Arrays.asList(work)))).blockingAwait();
        NoteRepository2 notes = AppComponents.getInstance(main).getNotesController();
        // Moving the note to the trash keeps its category links.
        notes.deleteNote(a);  // to the trash: the links stay
        assertEquals(Collections.singleton(work), linkedCategories(repository, a));
        notes.purgeNote(a);  // deleted for good
        // Purging removes the links as well as the stored note.
        assertTrue(linkedCategories(repository, a).isEmpty());
        assertFalse(notes.isNoteStored(a));
    }
}
