/*
 * Exercises the main screen from a cold start. It covers how the list sorts and draws its rows,
 * creating and opening notes on phone and large-landscape layouts, where each navigation-drawer
 * item leads, and the intents the screen accepts (shared text, a viewed file, a note id). Each
 * test sets up stored notes and preferences, starts MainActivity, and then waits with waitFor on
 * what is drawn, because the list reloads asynchronously. Activities the screen starts are never
 * run for real. They are read from the shadow's record and, where needed, built by hand, and their
 * results are handed back through receiveResult or onActivityResult. The static rows() and
 * rowTitles() helpers have package visibility so other tests can read the list the same way.
 */
package com.quanedex.notepat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.categories.CategoryRepository;
import app.categories.HomeFragment;
import app.config.StoredWebConfig;
import app.config.WebConfigSource;
import app.core.AppComponents;
import app.notelist.NoteListFragment2;
import app.notes.list.NoteViewHolder;

import com.google.android.material.navigation.NavigationView;
import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.notes.NoteRequest;
import com.quanedex.notepat.notes.NoteSortingMethod;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.ui.activities.BackupActivity;
import com.quanedex.notepat.ui.activities.DisableAdsActivity;
import com.quanedex.notepat.ui.activities.HelpActivity;
import com.quanedex.notepat.ui.activities.NoteActivity;
import com.quanedex.notepat.ui.activities.SettingsActivity;
import com.quanedex.notepat.ui.activities.WebViewActivity;
import com.quanedex.notepat.ui.fragments.NoteListFragment;
import com.quanedex.notepat.ui.fragments.TextNoteEditFragment;
import com.quanedex.notepat.ui.fragments.TextNoteFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainScreenTest extends AppTestCase {

    /** The rows the list shows, top to bottom, laid out on a tall screen. */
    static List<View> rows(Activity activity) {
        // RecyclerView creates row views only during layout. Without layOut(), a filled adapter
        // could still report no children, and only the rows laid out on screen are collected here.
        RecyclerView list = activity.findViewById(R.id.listViewNotes);
        layOut(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Reads each row's note_titleView text. A row without that view would throw here, whereas
     * NoteEditingSteps.rows() skips such children.
     */
    static List<String> rowTitles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(activity)) {
            titles.add(((TextView) row.findViewById(R.id.note_titleView)).getText().toString());
        }
        return titles;
    }



    /**
     * Holds the list, home or test pane, depending on which drawer item was chosen last.
     */
    private Fragment listPane(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.nav_fragment_container);
    }

    @Test
    public void listShowsTheWelcomeNoteAndRowsInTheChosenSortOrderWithDatesAndColour() throws Exception {
        // The sort order is stored as the enum's ordinal before the screen starts, so the first
        // load already uses it.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putInt("sortingMethod", NoteSortingMethod.BY_TITLE_DESC.ordinal()).commit();
        MainActivity main = startMain().get();
        assertTrue(listPane(main) instanceof NoteListFragment);
        // the toolbar's title is drawn in the colour meant for text on the bar
        androidx.appcompat.widget.Toolbar toolbar = main.findViewById(R.id.toolbar);
        TextView title = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The title TextView has no id here, so it is found as the child whose text equals the
            // toolbar's title. If none matches, title stays null and the colour check fails with a
            // NullPointerException.
            if (toolbar.getChildAt(i) instanceof TextView
                    && toolbar.getTitle().toString().equals(((TextView) toolbar.getChildAt(i)).getText().toString())) {
                title = (TextView) toolbar.getChildAt(i);
            }
        }
        assertEquals(main.getColor(R.color.on_primary), title.getCurrentTextColor());
        // A fresh install shows only the welcome note, and the rows are read only after it has
        // appeared.
        waitFor("the welcome note", () -> rowTitles(main).equals(
                Collections.singletonList(main.getString(R.string.note_welcome_title))));

        TextNote zebra = notes().createTextNote();
        zebra.setTitle("Zebra");
        zebra.setColor(0xFF4CAF50);
        // saveNoteAndNotify tells listeners, so the list updates on its own. The last test instead
        // uses silent saves and a screen result.
        notes().saveNoteAndNotify(zebra);
        TextNote apples = notes().createTextNote();
        apples.setTitle("Apples");
        notes().saveNoteAndNotify(apples);

        // In descending title order, Zebra comes first and Apples last, with the welcome note's
        // title expected between them.
        List<String> expected = java.util.Arrays.asList("Zebra", main.getString(R.string.note_welcome_title), "Apples");
        waitFor("three rows by title, descending", () -> rowTitles(main).equals(expected));
        View zebraRow = rows(main).get(0);
        String date = ((TextView) zebraRow.findViewById(R.id.note_dateView)).getText().toString();
        assertTrue(date, date.startsWith(main.getString(R.string.ND_comp_edited_header)));
        // findStateDrawable picks the GradientDrawable for the not-activated state. Its first
        // gradient colour must equal the opaque green set on the note above.
        GradientDrawable background = NoteViewHolder.findStateDrawable(
                (StateListDrawable) zebraRow.getBackground(), NoteViewHolder.activatedStates(false));
        assertEquals(0xFF4CAF50, background.getColors()[0]);

        // a note without a title shows its text
        TextNote untitled = notes().createTextNote();
        untitled.setText("pears and plums");
        notes().saveNoteAndNotify(untitled);
        // contains() is used because where this row falls depends on the sort order.
        waitFor("the untitled note's text", () -> rowTitles(main).contains("pears and plums"));
    }

    @Test
    public void addButtonCreatesANoteThatIsListedAndKeptAfterRestart() {
        ActivityController<MainActivity> main = startMain();
        main.get().findViewById(R.id.fab_new_note).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(NoteActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<NoteActivity> note = Robolectric.buildActivity(NoteActivity.class, started.intent);
        // The note screen is given a calling activity, as it would have after a
        // startActivityForResult, before setup() runs its lifecycle.
        shadowOf(note.get()).setCallingActivity(main.get().getComponentName());
        note.setup();
        idle();
        assertTrue(note.get().getSupportFragmentManager().findFragmentByTag("noteFragmentTag") instanceof TextNoteEditFragment);
        ((EditText) note.get().findViewById(R.id.et_title)).setText("Shopping");
        ((EditText) note.get().findViewById(R.id.plain_text_edit)).setText("milk and bread");
        shadowOf(note.get()).clickMenuItem(R.id.menu_save);
        idle();
        // The screen is finished and taken through destroy first, so its result code and intent
        // are final when they are read.
        note.get().finish();
        note.pause().stop().destroy();
        // Results are not passed between controllers, so the note screen's result goes back to the
        // main screen by hand with the original request intent.
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(note.get()).getResultCode(),
                shadowOf(note.get()).getResultIntent());
        waitFor("the new note", () -> rowTitles(main.get()).contains("Shopping"));
        main.pause().stop().destroy();

        // A restart followed by a new start shows the note was stored, not just held in memory.
        restartProcess();
        ActivityController<MainActivity> again = startMain();
        waitFor("the note after a restart", () -> rowTitles(again.get()).contains("Shopping"));
    }

    @Test
    public void tappingANoteOpensItInReadingModeWhenThePreferenceIsOn() throws Exception {
        TextNote stored = storeNote("Recipe", "flour");
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.pref_key_reading_mode), true).commit();
        MainActivity main = startMain().get();
        waitFor("the note row", () -> rowTitles(main).contains("Recipe"));

        rows(main).get(rowTitles(main).indexOf("Recipe")).performClick();
        idle();

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // 1001 is the request code used when a note screen is opened; the last test sends results
        // with the same code.
        assertEquals(1001, started.requestCode);
        NoteRequest request = NoteRequest.fromBundle(started.intent.getBundleExtra("txtNoteOpenReqBundle"));
        assertEquals(stored.getId(), request.noteId);
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, started.intent).setup().get();
        idle();
        // With reading mode on, the note opens in the read-only TextNoteFragment rather than the
        // edit fragment used in the other tests.
        assertTrue(note.getSupportFragmentManager().findFragmentByTag("noteFragmentTag") instanceof TextNoteFragment);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onALargeLandscapeScreenTappingANoteOpensItBesideTheList() throws Exception {
        storeNote("Recipe", "flour");
        MainActivity main = startMain().get();
        // The xlarge-land qualifier picks the two-pane layout, whose note container is visible
        // beside the list.
        assertEquals(View.VISIBLE, main.findViewById(R.id.note_container).getVisibility());
        waitFor("the note row", () -> rowTitles(main).contains("Recipe"));

        rows(main).get(rowTitles(main).indexOf("Recipe")).performClick();
        idle();

        // Nothing is started: the note opens in the inner pane of the same activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        Fragment pane = main.getSupportFragmentManager().findFragmentById(R.id.inner_note_fragment_container);
        assertTrue(String.valueOf(pane), pane instanceof TextNoteEditFragment);
        EditText title = main.findViewById(R.id.et_title);
        // The pane fills its fields after it is attached, so the title is waited for.
        waitFor("the note's title in the pane", () -> "Recipe".equals(title.getText().toString()));
    }

    /** A web config the app fetched earlier, in its cache (the 'w' config source). */
    private void storeWebConfig(JSONObject cfg) throws Exception {
        // The cache entry has the fields lstUpd (the current time), cfg (the config itself) and
        // cfgId. The cfgId value is the client id that the blog link below appends as cid.
        StoredWebConfig stored = StoredWebConfig.jsonConverter().convert(
                new JSONObject().put("lstUpd", System.currentTimeMillis()).put("cfg", cfg).put("cfgId", "client7"));
        WebConfigSource.createStorage(context()).add(stored);
        // "w" selects the web config source, so the app reads this cached entry.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("tp", "w").commit();
        // The wait ends once the app's config reports the navigation-drawer parameter, that is,
        // once the stored entry has been loaded.
        waitFor("the stored config", () -> AppComponents.getInstance(context()).getAdConfig()
                .hasParam(AppConfigParam.NAV_DRAWER_CFG));
    }

    private void select(MainActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Checking that the item exists first makes a missing item fail with its id, instead of
        // the action silently doing nothing.
        assertNotNull("drawer item " + itemId, nav.getMenu().findItem(itemId));
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private String nextStarted(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void everyDrawerItemGoesWhereTheCodeSendsIt() throws Exception {
        // The flags make the optional items show. navCf adds one extra item titled "Our blog",
        // placed at order 100, whose action opens its URL through an ACTION_VIEW intent with the
        // client id appended.
        storeWebConfig(new JSONObject()
                .put("showRateButton", true).put("showTechSupBut", true).put("showPrivPol", true)
                .put("showDnsmi", true).put("showDisAdsScreen", true).put("enableAds", true)
                .put("navCf", new JSONObject().put("added", new org.json.JSONArray().put(new JSONObject()
                        .put("titles", new JSONObject().put("en", "Our blog")).put("order", 100)
                        .put("action", new JSONObject().put("url", "https://blog.example/notes")
                                .put("appendClientId", true).put("openWithIntent", true)
                                .put("intentAction", Intent.ACTION_VIEW))))));
        TextNote filed = storeNote("Filed", "in a category");
        storeNote("Loose", "no category");
        CategoryRepository categories = AppComponents.getInstance(context()).getCategoryRepository();
        // createCategory's result is read as a Number and widened to the long id that
        // setCategories needs.
        long workId = ((Number) categories.createCategory("Work").blockingGet()).longValue();
        // Only Filed is put in Work; Loose stays without a category, which the two category views
        // below rely on.
        categories.setCategories(Collections.singletonMap(filed.getId(), Collections.singleton(workId))).blockingAwait();

        MainActivity main = startMain().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opening without animation makes isDrawerOpen true at once.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Category items are added to the menu after the data loads. The item with id 1 is the one
        // this test takes as the Work category.
        waitFor("the category in the drawer", () -> nav.getMenu().findItem(1) != null);

        select(main, 1);
        waitFor("the category's notes", () -> rowTitles(main).equals(Collections.singletonList("Filed")));
        assertEquals("Work", main.getSupportActionBar().getSubtitle());
        // This item shows the notes without a category, which is only Loose here.
        select(main, R.id.nav_submenu_open_category_notes);
        waitFor("uncategorized notes", () -> rowTitles(main).equals(Collections.singletonList("Loose")));
        select(main, R.id.nav_home);
        assertTrue(listPane(main) instanceof HomeFragment);
        select(main, R.id.nav_test);
        assertTrue(listPane(main) instanceof NoteListFragment2);
        select(main, R.id.nav_defaultcategory);
        waitFor("the note list back", () -> listPane(main) instanceof NoteListFragment);
        // Back on the full list, both stored notes are shown.
        waitFor("all notes", () -> rowTitles(main).size() == 2);

        select(main, R.id.nav_backup);
        assertEquals(BackupActivity.class.getName(), nextStarted(main));
        select(main, R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted(main));
        select(main, R.id.nav_ads_settings);
        assertEquals(DisableAdsActivity.class.getName(), nextStarted(main));
        select(main, R.id.nav_help);
        assertEquals(HelpActivity.class.getName(), nextStarted(main));
        select(main, R.id.nav_priv);
        assertEquals(WebViewActivity.class.getName(), nextStarted(main));
        select(main, R.id.nav_priv_settings);
        assertEquals(WebViewActivity.class.getName(), nextStarted(main));
        select(main, R.id.nav_rate);
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.example.notepat", nextStarted(main));
        select(main, R.id.nav_feedback);
        Intent mail = shadowOf(main).getNextStartedActivity();
        // Either a send action or a chooser that wraps one is accepted.
        assertTrue(String.valueOf(mail), mail.getAction().startsWith("android.intent.action.SEND")
                || Intent.ACTION_CHOOSER.equals(mail.getAction()));
        android.view.MenuItem blog = null;
        // The added item has no known id, so it is found by its title; if several matched, the
        // last one would be kept.
        for (int i = 0; i < nav.getMenu().size(); i++) {
            if ("Our blog".contentEquals(nav.getMenu().getItem(i).getTitle())) {
                blog = nav.getMenu().getItem(i);
            }
        }
        assertNotNull(blog);
        ((androidx.appcompat.view.menu.MenuBuilder) nav.getMenu()).performItemAction(blog, 0);
        idle();
        // appendClientId adds cid with the cfgId from the stored entry, giving "?cid=client7" on
        // the URL.
        assertEquals(Intent.ACTION_VIEW + " https://blog.example/notes?cid=client7", nextStarted(main));
    }

    @Test
    public void sharedTextBecomesANoteThatOpens() {
        // The subject becomes the note's title and the text its body, as the assertions below
        // check.
        Intent share = new Intent(context(), MainActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "From the web").putExtra(Intent.EXTRA_TEXT, "a shared line");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        idle();

        Intent opened = shadowOf(main).getNextStartedActivity();
        // The shared text was stored as a new note, whose id is read from the request that opens
        // it.
        String id = NoteRequest.fromBundle(opened.getBundleExtra("txtNoteOpenReqBundle")).noteId;
        TextNote note = getNote(id);
        assertEquals("From the web", note.getTitle());
        assertEquals("a shared line", note.getText());
        waitFor("the shared note listed", () -> rowTitles(main).contains("From the web"));
    }

    @Test
    public void aViewedTextFileBecomesANoteThatOpens() throws Exception {
        File file = new File(context().getCacheDir(), "list.txt");
        try (FileWriter out = new FileWriter(file)) {
            out.write("eggs\nbutter");
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), context(), MainActivity.class);
        MainActivity main = startMain().get();
        main.onNewIntent(view);
        idle();

        Intent opened = shadowOf(main).getNextStartedActivity();
        TextNote note = getNote(NoteRequest.fromBundle(opened.getBundleExtra("txtNoteOpenReqBundle")).noteId);
        assertEquals("eggs\nbutter", note.getText());
    }

    @Test
    public void aNoteIdExtraOpensThatNote() throws Exception {
        TextNote stored = storeNote("Chosen", "this one");
        // The "noteId" extra alone makes the screen open that note on start.
        Intent intent = new Intent(context(), MainActivity.class).putExtra("noteId", stored.getId());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(stored.getId(), NoteRequest.fromBundle(opened.getBundleExtra("txtNoteOpenReqBundle")).noteId);
    }

    @Test
    public void resultsOfTheNoteBackupAndSettingsScreensRefreshTheList() throws Exception {
        ActivityController<MainActivity> main = startMain();
        // The single row is the welcome note.
        waitFor("the welcome note", () -> rows(main.get()).size() == 1);
        // note (1001), backup (1002), settings (1004: the theme may have changed, the screen is made anew)
        for (int requestCode : new int[] {1001, 1002, 1004}) {
            // a change made by the other screen, which tells no listener
            TextNote note = notes().createTextNote();
            note.setTitle("From " + requestCode);
            // saveNotesSilently tells no listener, so the new title can only appear once the list
            // reloads in response to the result below.
            notes().saveNotesSilently(Collections.singletonList(note));
            idle();
            // onActivityResult is called directly with each request code, carrying the note id and
            // notesListChanged set to true.
            main.get().onActivityResult(requestCode, Activity.RESULT_OK, new Intent()
                    .putExtra("noteId", note.getId()).putExtra("notesListChanged", true));
            idle();
            final String title = "From " + requestCode;
            waitFor("a list with " + title, () -> rowTitles(main.get()).contains(title));
        }
    }

    private TextNote getNote(String id) {
        // Any exception from getTextNote becomes an AssertionError that keeps the cause, so
        // callers need no throws clause.
        try {
            return notes().getTextNote(id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
