/*
 * Displays the checklist held by the activity-scoped TextNoteEditor in a RecyclerView and forwards
 * each user edit to that editor. The edits are check, text change, delete, newline split, drag
 * move and add. The editor's checklist LiveData feeds a fresh item list back to the adapter, and
 * its action LiveData delivers search matches for styling and scrolling. When nested inside a
 * ChecklistHostFragment, the list has no drag support and no add button. Most edits collapse the
 * toolbar search view. The static shouldShowFab decides whether the floating button appears, from
 * a config value plus a stored user flag.
 */
package com.quanedex.notepat.ui.fragments;

import app.analytics.logging.LoggingTracker;
import app.core.AppComponents;
import logging.Logger2;
import app.navdrawer.ErrorReporter;
import common.ItemDragCallback;
import app.support.ViewUtils;
import checklist.ChecklistAdapter;
import checklist.ChecklistListener;
import checklist.ChecklistViewHolder;
import io.reactivex.Completable;
import search.MatchList;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanedex.notepat.R;
import com.quanedex.notepat.notes.TextNoteEditor;
import com.quanedex.notepat.notes.checklist.Checklist;
import com.quanedex.notepat.notes.checklist.ChecklistItem;
import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.ui.Themes;

import java.util.Collections;

public class ChecklistFragment extends Fragment implements ChecklistListener {
    /**
     * Package-private so ItemInsertObserver can read the adapter's current list and post work to
     * the RecyclerView.
     */
    ChecklistAdapter adapter;
    RecyclerView recyclerView;

    /**
     * Filled lazily by getSearchView on its first non-null lookup.
     */
    private SearchView searchView;
    private TextNoteEditor noteEditor;
    /**
     * Editor calls made from the adapter callbacks are wrapped so that their exceptions are
     * reported here instead of propagating.
     */
    private ErrorReporter errorHandler;
    private Logger2 logger;

    /**
     * Collapse the search view in the toolbar when it is expanded.
     */
    private void hideSearchView() {
        if (getSearchView() != null && !getSearchView().isIconified()) {
            Toolbar toolbar = requireActivity().findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.collapseActionView();
            }
        }
    }

    /**
     * Looks the view up in the activity and caches it once found. A null result is not cached and
     * is retried on the next call.
     */
    private SearchView getSearchView() {
        if (searchView == null) {
            searchView = ViewUtils.findSearchView(requireActivity());
        }
        return searchView;
    }

    /**
     * The editor comes from ViewModelProvider(requireActivity()), so every fragment using the same owner shares
     * one TextNoteEditor instance.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = AppComponents.getInstance(requireContext()).getDataCache();
        LoggingTracker tracker = AppComponents.getInstance(getActivity()).getTracker();
        this.errorHandler = new ErrorReporter(tracker, getActivity().getApplicationContext());
        noteEditor = new ViewModelProvider(requireActivity()).get(TextNoteEditor.class);
    }

    /**
     * An inner class is used so the drop action can reach noteEditor and errorHandler, and onMove
     * can reach the adapter.
     */
    private void attachDragCallback(RecyclerView recyclerView) {
        ChecklistDragCallback dragCallback = new ChecklistDragCallback(logger);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(dragCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_checklist, container, false);

        recyclerView = result.findViewById(R.id.note_recycler);

        // Stays null when the text-size key was never stored, and the adapter then receives null.
        Float textSizeUse = null;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        if (preferences.contains(getString(R.string.pref_text_size_key))) {
            int textSize = preferences.getInt(getString(R.string.pref_text_size_key), 18);
            textSizeUse = (float) textSize;
        }
        // Nested lists are read-only in layout terms: no drag helper, and the add button is hidden
        // with no click handler.
        boolean isNested = getParentFragment() instanceof ChecklistHostFragment;
        adapter = new ChecklistAdapter(this, textSizeUse, isNested, logger);
        // ItemInsertObserver scrolls to and focuses rows inserted into this adapter.
        adapter.registerAdapterDataObserver(new ItemInsertObserver(this));
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(layoutManager);
        if (!isNested) {
            attachDragCallback(recyclerView);
        }

        Button addBtn = result.findViewById(R.id.note_list_btn_add);
        addBtn.setVisibility(isNested ? View.GONE : View.VISIBLE);
        if (!isNested) {
            addBtn.setOnClickListener(k -> addNewItem());
        }
        if (Themes.isDarkThemeActive(requireContext())) {
            addBtn.setBackgroundResource(R.drawable.button_border_dark_theme_selector);
        }

        return result;
    }

    /**
     * The new row does not come from here. It arrives through the editor's checklist LiveData, and
     * ItemInsertObserver then focuses it.
     */
    public void addNewItem() {
        noteEditor.appendChecklistItem();
        hideSearchView();
    }

    /**
     * Compares the CHECKLIST_FAB config value with ChecklistFab ordinals. Values 2 and 3 defer to
     * a user flag under pref_key_checklist_fab, seeded once from the config: 3 gives true, 2 gives
     * false. Any other value shows the button only when it equals 1.
     */
    public static boolean shouldShowFab(Context ctx) {
        // The config value is compared with ChecklistFab ordinals, so the enum order is part of
        // the contract. Example: 0 returns false; 1 returns true; 3 with no stored flag stores
        // true and returns true; 3 with a stored false returns false.
        int fabPref = (int) AppComponents.getInstance(ctx).getAdConfig().getLong(AppConfigParam.CHECKLIST_FAB);

        if (fabPref == ChecklistFab.ENABLE_OPTION_BUTTON_DISABLED_BY_DEFAULT.ordinal() ||
                fabPref == ChecklistFab.ENABLE_OPTION_BUTTON_ENABLED_BY_DEFAULT.ordinal()) {

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
            boolean isSet = pref.contains(
                    ctx.getString(R.string.pref_key_checklist_fab));
            boolean currShowFab = pref.getBoolean(
                    ctx.getString(R.string.pref_key_checklist_fab), false);

            if (isSet) {
                return currShowFab;
            } else {
                // Runs only on the first call with value 2 or 3. Later calls read the stored flag,
                // whatever the config says then.
                currShowFab = fabPref == ChecklistFab.ENABLE_OPTION_BUTTON_ENABLED_BY_DEFAULT.ordinal() ?
                        true : false;
                pref.edit()
                        .putBoolean(ctx.getString(R.string.pref_key_checklist_fab), currShowFab)
                        .apply();
                return currShowFab;
            }

        } else {
            return fabPref == ChecklistFab.BUTTON_SHOWN_ON_LIST.ordinal();
        }
    }

    @Override
    public void onItemChecked(ChecklistItem item, boolean isChecked) {
        try {
            noteEditor.setChecklistItemChecked(item, isChecked);
        } catch (Exception ex) {
            errorHandler.report(ex);
        }
    }

    @Override
    public void onItemTextChanged(ChecklistItem item, String newText, boolean userInsert) {
        try {
            noteEditor.setChecklistItemText(item, newText, userInsert);
            // Text edits collapse an open search, like add and delete do. Toggling a checkbox does
            // not.
            hideSearchView();
        } catch (Exception ex) {
            errorHandler.report(ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both observers are bound to the view lifecycle, so they stop when the view is destroyed.
        // A new Checklist is built from each emitted one, and its items are submitted instead of
        // the editor's own object.
        noteEditor.getChecklistData().observe(getViewLifecycleOwner(), checklist -> {
            if (checklist != null) {
                adapter.submitList(new Checklist((Checklist) checklist).getItems());
            }
        });
        // Action values are treated as MatchList search results and null values are ignored.
        noteEditor.getActionData().observe(getViewLifecycleOwner(), action -> {
            if (action != null) {
                showChecklistState((MatchList) action);
            }
        });
    }

    /**
     * Sets the match styling and rebinds every row, then scrolls to the current match. Example:
     * current index 2 whose match has group 5 scrolls to row 5. A null index only restyles.
     */
    private void showChecklistState(MatchList checklistMatches) {
        adapter.setTextStyler(checklistMatches);
        adapter.notifyDataSetChanged();

        Integer selectedMatchIdx = checklistMatches.getCurrentIndex();
        if (selectedMatchIdx != null) {
            MatchList.MatchSpan selectedMatch = (MatchList.MatchSpan) checklistMatches.getMatches().get(selectedMatchIdx);
            recyclerView.scrollToPosition(selectedMatch.group);
        }
    }

    @Override
    public void onDeleteClicked(ChecklistViewHolder holder) {
        try {
            // NO_POSITION is returned when the holder is no longer bound to an adapter row. The
            // delete is then skipped, but the search view still collapses.
            int adapterPos = holder.getBindingAdapterPosition();
            if (adapterPos != RecyclerView.NO_POSITION) {
                // The editor receives a one-element set holding the row's position.
                noteEditor.replaceChecklistItems(Collections.singleton(adapterPos));
            }
            hideSearchView();
        } catch (Exception ex) {
            errorHandler.report(ex);
        }
    }

    @Override
    public void onNewlineInserted(ChecklistItem item) {
        // Null items are ignored, and no search-view collapse happens here.
        if (item != null) {
            noteEditor.splitItemOnNewlines(item);
        }
    }

    /**
     * Dragging has two phases: onMove() swaps adapter rows on each step, and the drop action commits
     * the move to the editor once.
     */
    private class ChecklistDragCallback extends ItemDragCallback {

        public ChecklistDragCallback(Logger2 log) {
            super(log);
        }

        @Override
        protected Completable createDropAction(RecyclerView.ViewHolder dragViewHolder, int targetPos) {
            // The editor update runs when the Completable is subscribed. Its exceptions are
            // reported and swallowed, so the Completable still completes.
            return Completable.fromAction(() -> {
                try {
                    ChecklistViewHolder holder = (ChecklistViewHolder) dragViewHolder;
                    // The source comes from the item's own position, because the adapter position
                    // has already moved through the onMove() swaps.
                    noteEditor.updateChecklistRange(holder.getItem().getPosition(), targetPos, true);
                } catch (Exception ex) {
                    errorHandler.report(ex);
                }
            });
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                         @NonNull RecyclerView.ViewHolder target) {
            // Each step swaps only the adapter rows. Returning true accepts every move, and the
            // editor is updated once by the drop action.
            super.onMove(recyclerView, viewHolder, target);
            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();
            adapter.swapItems(from, to);
            return true;
        }
    }

    /**
     * Ordinals 0 to 3 are what the CHECKLIST_FAB config value is compared against in
     * shouldShowFab, so reordering the constants changes its meaning.
     */
    public enum ChecklistFab {
        BUTTON_NOT_SHOWN_ON_LIST,
        BUTTON_SHOWN_ON_LIST,
        ENABLE_OPTION_BUTTON_DISABLED_BY_DEFAULT,
        ENABLE_OPTION_BUTTON_ENABLED_BY_DEFAULT;    }
}
