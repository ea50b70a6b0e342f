/*
 * Robolectric tests of note search, driven the way a user would drive it. Three notes are stored
 * before each test. The tests cover filtering and highlighting rows with the main list's search
 * action, highlighting and stepping through every match inside an open note, and carrying a query
 * from a search result into the opened note. Each test starts MainActivity, expands the toolbar's
 * search item and sets a query. It then waits with waitFor until the list count or the text spans
 * reach the expected state. The helpers read highlights back as the BackgroundColorSpan ranges on
 * the shown text.
 */
package com.quanedex.notepat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppComponents;

import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.ui.activities.NoteActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import search.HighlightColors;

/** Search in notes: from the note list, inside an open note, and from a result to the note. */
public class SearchTest extends AppTestCase {

    /**
     * Both matches of "milk" in this text are lowercase and indexOf is case-sensitive, so the
     * offsets below land on them: FIRST is 4, just after "Buy ", and SECOND is 49, the "milk" on
     * the second line.
     */
    private static final String MILK_TEXT = "Buy milk and bread at the corner shop.\nThen more milk for the cat.";
    private static final int FIRST = MILK_TEXT.indexOf("milk");
    private static final int SECOND = MILK_TEXT.lastIndexOf("milk");

    private TextNote milkRun;
    private TextNote errands;

    @Before
    public void addNotes() throws Exception {
        // "Milk run" matches in both title and text, "Work" contains none of the queries used
        // here, and the checklist "Errands" can only match through the text of an item.
        milkRun = storeNote("Milk run", MILK_TEXT);
        storeNote("Work", "Meeting about the budget");
        errands = storeChecklist("Errands", "call the plumber", "get MILK powder");
    }

    @Test
    public void searchFromTheListFiltersHighlightsRestoresAndRemembers() {
        ActivityController<MainActivity> main = startMain();
        RecyclerView list = main.get().findViewById(R.id.listViewNotes);
        // The expected full count comes from the stored note ids rather than a fixed number, so
        // notes not added in setup are counted too.
        int all = AppComponents.getInstance(context()).getNotesController().getNoteIds().size();
        waitFor("the full list", () -> list.getAdapter().getItemCount() == all);

        SearchView search = expandSearch(main.get());
        // The query keeps upper case and a trailing space, yet "Milk run" and "Errands" must still
        // match while "Work" drops out; passing false sets the text without submitting it.
        search.setQuery("MILK ", false);
        waitFor("the filtered list", () -> list.getAdapter().getItemCount() == 2);
        // rowTexts reads only rows attached to the RecyclerView; with two results both are laid
        // out.
        List<String> titles = rowTexts(list, R.id.note_titleView);
        assertTrue(titles.contains("Milk run") && titles.contains("Errands"));

        // the title and the snippet show the match highlighted
        View milkRow = row(list, "Milk run");
        TextView title = milkRow.findViewById(R.id.note_titleView);
        // The highlight covers the title's own characters, "Milk" in its original case, and not
        // the query's trailing space.
        assertEquals("Milk", highlighted(title).get(0));
        TextView snippet = milkRow.findViewById(R.id.note_contentView);
        assertEquals(View.VISIBLE, snippet.getVisibility());
        // The expected snippet shows the content lowercased, cut to the words around the first
        // match and framed with "...".
        assertEquals("...buy milk and bread ...", snippet.getText().toString());
        assertEquals("milk", highlighted(snippet).get(0));
        // a checklist note is found by its item
        TextView itemSnippet = row(list, "Errands").findViewById(R.id.note_contentView);
        assertTrue(itemSnippet.getText().toString().contains("milk powder"));

        // clearing the search restores the list; the query is kept for the next search
        searchItem(main.get()).collapseActionView();
        waitFor("the restored list", () -> list.getAdapter().getItemCount() == all);
        // The raw query, trailing space included, is what is kept under "lastSrch".
        assertEquals("MILK ", PreferenceManager.getDefaultSharedPreferences(context()).getString("lastSrch", null));
        SearchView again = expandSearch(main.get());
        // Lets main-looper work posted within the next 300 ms run, so a query restored after
        // expansion is in place before it is read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("MILK ", again.getQuery().toString());
        // The restored query filters again without another setQuery call, giving the same two
        // rows.
        waitFor("the list filtered again", () -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void searchInAnOpenNoteHighlightsMatchesAndWrapsAround() {
        ActivityController<MainActivity> main = startMain();
        // The note is opened from its row on the main list, so NoteActivity gets the same intent a
        // tap sends.
        Activity note = openNote(main, "Milk run");
        SearchView search = expandSearch(note);
        search.setQuery("milk", false);
        TextView text = note.findViewById(R.id.plain_text_edit);
        // Two spans means both offsets, 4 and 49, are highlighted; the first match starts as the
        // current one with its own colour.
        waitFor("the highlighted matches", () -> highlighted(text).size() == 2);
        assertEquals(HighlightColors.currentMatchColor(), colorAt(text, FIRST));
        assertEquals(HighlightColors.highlightColor(), colorAt(text, SECOND));

        View next = search.findViewById(R.id.search_btn_next);
        View prev = search.findViewById(R.id.search_btn_prev);
        // Each press moves the current-match colour one step; with two matches, next from the
        // second returns to the first and previous from the first goes to the last.
        next.performClick();
        idle();
        assertEquals(HighlightColors.highlightColor(), colorAt(text, FIRST));
        assertEquals(HighlightColors.currentMatchColor(), colorAt(text, SECOND));
        next.performClick();
        idle();
        assertEquals("next wraps to the first match", HighlightColors.currentMatchColor(), colorAt(text, FIRST));
        prev.performClick();
        idle();
        assertEquals("previous wraps to the last match", HighlightColors.currentMatchColor(), colorAt(text, SECOND));
        // the bar under the toolbar steps the same way
        TextView count = note.findViewById(R.id.search_matches);
        // After the presses above, the current match is the second of two, so the counter reads
        // "2/2"; the bar's next then wraps it to "1/2" and moves the colour back to offset 4.
        assertEquals("2/2", count.getText().toString());
        note.findViewById(R.id.search_next).performClick();
        idle();
        assertEquals("1/2", count.getText().toString());
        assertEquals(HighlightColors.currentMatchColor(), colorAt(text, FIRST));
        note.findViewById(R.id.search_prev).performClick();
        idle();
        assertEquals("2/2", count.getText().toString());
        assertEquals(HighlightColors.currentMatchColor(), colorAt(text, SECOND));
    }

    @Test
    public void openingANoteFromASearchResultKeepsTheQueryHighlighted() {
        ActivityController<MainActivity> main = startMain();
        RecyclerView list = main.get().findViewById(R.id.listViewNotes);
        // Only "Milk run" contains "bread", so exactly one row is left.
        expandSearch(main.get()).setQuery("bread", false);
        waitFor("the result", () -> list.getAdapter().getItemCount() == 1);

        Activity note = openNote(main, "Milk run");
        // The note screen has its own search item; it must already be expanded and hold the list's
        // query without any user action.
        SearchView search = (SearchView) searchItem(note).getActionView();
        assertTrue(searchItem(note).isActionViewExpanded());
        assertEquals("bread", search.getQuery().toString());
        TextView text = note.findViewById(R.id.plain_text_edit);
        waitFor("the highlighted match", () -> highlighted(text).size() == 1);
        assertEquals("bread", highlighted(text).get(0));
    }

    @Test
    public void aQueryThatMatchesNothingEmptiesTheListAndHighlightsNothing() {
        ActivityController<MainActivity> main = startMain();
        RecyclerView list = main.get().findViewById(R.id.listViewNotes);
        waitFor("the full list", () -> list.getAdapter().getItemCount() > 0);
        // No note contains "zebra", so the adapter count must drop to zero instead of keeping
        // earlier rows.
        expandSearch(main.get()).setQuery("zebra", false);
        waitFor("the empty list", () -> list.getAdapter().getItemCount() == 0);

        searchItem(main.get()).collapseActionView();
        waitFor("the restored list", () -> list.getAdapter().getItemCount() > 0);
        Activity note = openNote(main, "Milk run");
        SearchView search = expandSearch(note);
        // Lets delayed looper work from the expansion finish so it cannot overwrite the query set
        // next.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        search.setQuery("zebra", false);
        TextView text = note.findViewById(R.id.plain_text_edit);
        // Waiting for the query text and then idling another 300 ms gives any delayed highlighting
        // time to run before checking that no span exists.
        waitFor("the search to finish", () -> "zebra".contentEquals(search.getQuery()));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(highlighted(text).isEmpty());
        // Pressing next with no matches must leave the text without spans and must not fail.
        search.findViewById(R.id.search_btn_next).performClick();
        idle();
        assertTrue(highlighted(text).isEmpty());
    }

    // --- helpers

    private static MenuItem searchItem(Activity activity) {
        // The lookup goes through the activity's own toolbar menu, so it serves both MainActivity
        // and NoteActivity; the assert message names the activity that lacks the item.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        MenuItem item = menu.findItem(R.id.action_search);
        assertNotNull("search item on " + activity, item);
        return item;
    }

    private static SearchView expandSearch(Activity activity) {
        MenuItem item = searchItem(activity);
        // Idling after the expansion lets the SearchView attach and its listeners run before the
        // caller sets a query.
        item.expandActionView();
        idle();
        return (SearchView) item.getActionView();
    }

    /** Clicks the note's row on the main list and starts the note screen it asks for. */
    private Activity openNote(ActivityController<MainActivity> main, String title) {
        RecyclerView list = main.get().findViewById(R.id.listViewNotes);
        waitFor("the row " + title, () -> row(list, title) != null);
        row(list, title).performClick();
        idle();
        // Under Robolectric the click only records the started intent, so the note screen is built
        // by hand from that intent after checking that it targets NoteActivity.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), intent.getComponent().getClassName());
        // setup() drives the new activity through create, start and resume, as a real launch
        // would.
        Activity note = Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
        idle();
        return note;
    }


    private static List<String> rowTexts(RecyclerView list, int id) {
        // The returned row is ignored; rows without a view of the given id are skipped.
        row(list, "");
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null) {
                texts.add(t.getText().toString());
            }
        }
        return texts;
    }

    private static List<String> highlighted(TextView view) {
        List<String> parts = new ArrayList<>();
        CharSequence text = view.getText();
        // Plain text without spans yields an empty list rather than an error, which the no-match
        // test relies on.
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            // Every BackgroundColorSpan over the whole text adds the substring it covers, in
            // getSpans order, so callers index only the first entry where a single span is
            // expected.
            for (BackgroundColorSpan span : spanned.getSpans(0, spanned.length(), BackgroundColorSpan.class)) {
                parts.add(text.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString());
            }
        }
        return parts;
    }

    private static int colorAt(TextView view, int offset) {
        Spanned spanned = (Spanned) view.getText();
        // Takes the spans overlapping the one character at offset, for example the "m" of the
        // first "milk" at offset 4; only the first span's colour is returned.
        BackgroundColorSpan[] spans = spanned.getSpans(offset, offset + 1, BackgroundColorSpan.class);
        assertFalse("no highlight at " + offset, spans.length == 0);
        return spans[0].getBackgroundColor();
    }
}
