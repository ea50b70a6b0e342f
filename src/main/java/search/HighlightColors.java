/*
 * Connects a toolbar SearchView to a SearchController so typing searches all notes and the open
 * note. attach sets up the search item for a given menu. Expanding the item loads the open note's
 * text or checklist item texts into the controller, hides the other actions and restores the query
 * saved under "lastSrch". Collapsing clears the results, restores the menu and saves the query.
 * paintHighlights draws a MatchList onto a TextView, and nextMatch and previousMatch move its
 * current index and post it again through the editor.
 */
package search;

import app.core.AppComponents;

import app.notes.list.NotesViewModel;

import app.support.AppUtils;

import logging.Logger2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.quanedex.notepat.R;
import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.notes.TextFormatSelection;
import com.quanedex.notepat.notes.TextNoteEditor;
import com.quanedex.notepat.notes.checklist.Checklist;
import com.quanedex.notepat.notes.checklist.ChecklistItem;
import com.quanedex.notepat.notes.NoteRequest;

import com.quanedex.notepat.utils.functional.Consumer;

import java.util.List;

public class HighlightColors {

    private final NoteRepository2 noteRepository;
    private final NotesViewModel viewModel;
    private final TextNoteEditor editor;
    private final SharedPreferences preferences;
    private SearchController controller;
    /**
     * True between expand and collapse of the search item; applyQuery is ignored otherwise.
     */
    private boolean active;
    /**
     * Query from setPendingQuery, applied once by attach and then cleared; while it is set, the
     * saved query is not restored.
     */
    private String lastQuery;
    private final int menuItemId;
    private SearchView searchView;

    public HighlightColors(
            int menuItemId,
            NoteRepository2 noteRepository,
            NotesViewModel viewModel,
            TextNoteEditor editor,
            SharedPreferences preferences) {
        this.menuItemId = menuItemId;
        this.noteRepository = noteRepository;
        this.viewModel = viewModel;
        this.editor = editor;
        this.preferences = preferences;
    }

    /**
     * Supplies the texts that matchingSpans scans, each text's array index being the group of its
     * spans. A plain note gives one text, from plain_text_view or else plain_text_edit, so its
     * spans are group 0; a checklist gives item i as group i.
     */
    private void loadTargets(Activity activity) {
        Checklist checklist = (Checklist) editor.getChecklistData().getValue();
        if (checklist == null) {
            TextView editText = (TextView) activity.findViewById(R.id.plain_text_view);
            if (editText == null) {
                editText = (TextView) activity.findViewById(R.id.plain_text_edit);
            }
            CharSequence text = editText != null ? editText.getText() : null;
            controller.setText(text);
        } else {
            List items = checklist.getItems();
            CharSequence[] texts = new CharSequence[items.size()];
            for (int i = 0; i < items.size(); ++i)
                texts[i] = ((ChecklistItem) items.get(i)).getText();
            controller.setTexts(texts);
        }
    }

    /**
     * Advances the current match and posts the same list again through setActionEvent; past the
     * last match it wraps to the first, so with 3 matches index 2 becomes 0. A null list or a null
     * index, as an empty MatchList has, changes nothing.
     */
    public static void nextMatch(TextNoteEditor editor) {
        MatchList list = (MatchList) editor.getActionData().getValue();
        if (list != null) {
            Integer currentIndex = list.getCurrentIndex();
            if (currentIndex != null) {
                int newIndex = currentIndex + 1;
                if (newIndex >= list.getMatches().size()) {
                    newIndex = 0;
                }
                list.setCurrentIndex(newIndex);
                editor.setActionEvent(list);
            }
        }
    }

    /**
     * Collapses the toolbar's action view when the note's edit field gains focus while the search
     * is expanded and that field is the input method target; nothing is added when the layout has
     * no plain_text_edit.
     */
    private void collapseOnFocusLost(Activity activity, SearchView searchView) {
        EditText noteText = activity.findViewById(R.id.plain_text_edit);
        if (noteText != null) {
            AppUtils.chainFocusListener(
                    noteText,
                    (v,hasFocus)-> {
                        if (hasFocus
                                && !searchView.isIconified()
                                && noteText.isInputMethodTarget()) {
                            Toolbar toolbar = activity.findViewById(R.id.toolbar);
                            if (toolbar != null)
                                toolbar.collapseActionView();
                        }
                    }
            );
        }
    }

    /**
     * Steps back, wrapping from the first match to the last: with 3 matches, index 0 becomes 2.
     */
    public static void previousMatch(TextNoteEditor editor) {
        MatchList list = (MatchList) editor.getActionData().getValue();
        if (list != null) {
            Integer currentIndex = list.getCurrentIndex();
            if (currentIndex != null) {
                int newIndex = currentIndex - 1;
                if (newIndex < 0) {
                    newIndex = list.getMatches().size() - 1;
                }
                list.setCurrentIndex(newIndex);
                editor.setActionEvent(list);
            }
        }
    }

    private void attachExpandListener(Activity activity, Menu menu, MenuItem searchItem, ProgressBar progressBar) {
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (progressBar != null && progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);
                restoreLastQuery(searchView);
                // Reloaded on each expand, so spans are found in the note's text as it is now,
                // before the delayed restored query is applied.
                loadTargets(activity);
                hideOtherActions(menu);
                active = true;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (progressBar != null && progressBar.getVisibility() != View.GONE)
                    progressBar.setVisibility(View.GONE);
                // Cancels the running search and posts an empty SearchResult, whose filter accepts
                // every note, and an empty MatchList.
                controller.clearSearch();
                restoreMenu(menu, activity);
                saveLastQuery();
                active = false;
                consumeIntentSearch(activity);
                return true;
            }
        });
    }

    /**
     * Repaints one TextView from a MatchList, where truth is the group of that view's text (0 for
     * a plain note, the item index for a checklist item). The text must be a Spannable or the cast
     * throws.
     */
    public static void paintHighlights(TextView textView, MatchList list, int truth) {
        Spannable spannableText = (Spannable) textView.getText();
        int spanCount = spannableText.length();

        // Remove the highlight spans left by an earlier pass
        for (BackgroundColorSpan span : spannableText.getSpans(0, spanCount, BackgroundColorSpan.class)) {
            // Only spans that pass TextFormatSelection.hasFlag for 16777216 are removed; other
            // background spans stay.
            if (TextFormatSelection.hasFlag(16777216, spannableText.getSpanFlags(span)))
                spannableText.removeSpan(span);
        }

        List spans = list.getMatches();
        Integer currentIndex = list.getCurrentIndex();

        // Paint at most 1000 matches, centred on the current one when there is one
        int start, stop;
        // The window counts matches of every group: with 2000 matches and current index 700 it
        // covers 200 to 1199, and with index 100 it covers 0 to 599.
        if (currentIndex != null) {
            start = Math.max(0, currentIndex - 500);
            stop = Math.min(list.getMatches().size(), currentIndex + 500);
        } else {
            start = 0;
            stop = Math.min(list.getMatches().size(), 1000);
        }

        for (int i = start; i < stop; ++i) {
            MatchList.MatchSpan matchSpan = (MatchList.MatchSpan) spans.get(i);
            // Spans of other groups are skipped because their offsets belong to another text.
            if (matchSpan.group == truth) {
                int color = highlightColor();
                if (currentIndex != null && currentIndex == i)
                    color = currentMatchColor();

                spannableText.setSpan(
                        new BackgroundColorSpan(color),
                        matchSpan.start, matchSpan.end,
                        16777233
                );
            }
        }
    }

    /**
     * Sets the search item to show-as-action 0 (SHOW_AS_ACTION_NEVER) and every other item to 1
     * (SHOW_AS_ACTION_IF_ROOM), then has an AppCompatActivity rebuild its options menu.
     */
    private void restoreMenu(Menu menu, Activity activity) {
        forEachMenuItem(menu, value -> {
            MenuItem item = (MenuItem) value;
            int itemId = item.getItemId() == R.id.action_search ? 0 : 1;
            item.setShowAsAction(itemId);
        });
        if (activity instanceof AppCompatActivity)
            ((AppCompatActivity) activity).invalidateOptionsMenu();
    }

    /**
     * Appends the prev/next buttons to the SearchView's first child, which must be a LinearLayout;
     * skipped when a view with id search_up is already inside the SearchView.
     */
    private void addNavigationButtons(Activity activity, SearchView searchView, TextNoteEditor editor) {
        if (searchView.findViewById(R.id.search_up) == null) {
            View itemView = activity.getLayoutInflater().inflate(R.layout.search_navigation, null);
            ImageButton prev = itemView.findViewById(R.id.search_btn_prev);
            ImageButton next = itemView.findViewById(R.id.search_btn_next);
            ((LinearLayout) searchView.getChildAt(0)).addView(itemView);
            next.setOnClickListener(v -> nextMatch(editor));
            prev.setOnClickListener(v -> previousMatch(editor));
        }
    }

    /**
     * The listener makes the progress bar indeterminate while a note search runs and determinate
     * when it ends; on finish it only touches a visible bar.
     */
    private SearchController createController(Logger2 logger, ProgressBar progressBar) {
        SearchController controller =
                new SearchController(noteRepository, viewModel, editor, logger);

        controller.setListener(new SearchController.SearchListener() {
            @Override
            public void onSearchFinished() {
                if (progressBar != null && progressBar.getVisibility() != View.GONE)
                    progressBar.setIndeterminate(false);
            }

            @Override
            public void onSearchStarted() {
                if (progressBar != null)
                    progressBar.setIndeterminate(true);
            }
        });

        return controller;
    }

    private void forEachMenuItem(Menu menu, Consumer<MenuItem> callback) {
        for(int i = 0; i < menu.size(); ++i)
            callback.accept(menu.getItem(i));
    }

    /**
     * Skipped while a pending query is set, so setPendingQuery wins. After 200 ms the saved query
     * is shown without submitting and selected so typing replaces it; an empty or missing value
     * changes nothing.
     */
    private void restoreLastQuery(SearchView searchView) {
        String lastQuery = this.preferences.getString("lastSrch", "");
        if (searchView != null && TextUtils.isEmpty(this.lastQuery))
            searchView.postDelayed(()-> {
                        EditText editText =
                                searchView.findViewById(R.id.search_src_text);
                        if (editText != null && !TextUtils.isEmpty(lastQuery)) {
                            searchView.setQuery(lastQuery, false);
                            editText.selectAll();
                        }
                    },
                    200L
            );
    }

    public static int highlightColor() {
        return Color.argb(85, 0, 255, 0);
    }

    public static int currentMatchColor() {
        return Color.argb(200, 200, 200, 0);
    }

    /**
     * Every item except action_search and action_search_mini gets show-as-action 0 while the
     * search is expanded.
     */
    private void hideOtherActions(Menu menu) {
        forEachMenuItem(menu, value -> {
            MenuItem item = (MenuItem) value;
            if (item.getItemId() != R.id.action_search && item.getItemId() != R.id.action_search_mini)
                item.setShowAsAction(0);
        });
    }

    /**
     * The controller must exist before this runs, since it becomes the query text listener;
     * without the submit button, searches run from text changes and keyboard submit.
     */
    private SearchView setupSearchView(
            Activity activity,
            Menu menu,
            MenuItem searchItem,
            ProgressBar progressBar) {
        attachExpandListener(activity, menu, searchItem, progressBar);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(controller);
        collapseOnFocusLost(activity, searchView);
        return searchView;
    }

    /**
     * Removes the search carried by the activity's intent; skipped for a null or destroyed
     * activity or a null intent.
     */
    private void consumeIntentSearch(Activity activity) {
        if (activity != null) {
            if (!activity.isDestroyed() && activity.getIntent() != null) {
                NoteRequest.stripSearchFromIntent(activity.getIntent());
            }
        }
    }

    /**
     * Needs searchView set by attach. A non-empty query is stored under "lastSrch"; an empty one
     * removes the key, so the next expand restores nothing.
     */
    public void saveLastQuery() {
        String lastsrch = String.valueOf(this.searchView.getQuery());
        if (!TextUtils.isEmpty(lastsrch))
            this.preferences.edit().putString("lastSrch", lastsrch).apply();
        else
            this.preferences.edit().remove("lastSrch").apply();
    }

    public void setPendingQuery(String query) {
        this.lastQuery = query;
    }

    public void applyQuery(String query, boolean submit) {
        if (this.active && this.searchView != null && query != null)
            this.searchView.setQuery(query, submit);
    }

    public String getQueryText() {
        if (this.searchView != null) {
            CharSequence query = this.searchView.getQuery();
            return query.toString();
        }
        return null;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * May run for each new menu. The controller is created once and kept, while the SearchView,
     * listeners and buttons are set up on the given menu. Without the menuItemId item, nothing
     * more happens.
     */
    public void attach(Activity activity, Menu menu) {
        ProgressBar progressBar = activity.findViewById(R.id.search_progress);
        if (this.controller == null)
            this.controller = createController(AppComponents.getInstance(activity).getDataCache(),
                    progressBar);

        MenuItem searchItem = menu.findItem(this.menuItemId);
        if (searchItem != null) {
            this.searchView = setupSearchView(activity, menu, searchItem, progressBar);

            addNavigationButtons(activity, this.searchView, this.editor);

            // Expanding fires the expand listener while lastQuery is still set, so
            // restoreLastQuery skips the saved query; the pending one is shown and then cleared so
            // a later attach does not show it again.
            if (!TextUtils.isEmpty(lastQuery)) {
                searchItem.expandActionView();
                this.searchView.setQuery(this.lastQuery, false);
                this.lastQuery = null;
            }
        }
    }

}
