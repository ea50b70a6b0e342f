/*
 * Shows the notes in a RecyclerView through a NoteAdapter, optionally with native ad slots.
 * Selection state lives in an activity-scoped NotesViewModel. A tap either toggles a note's
 * selection (in selection mode) or records the note id and forwards the tap to the host, which
 * must implement NoteInteractionListener. Observers on the view model redraw the highlighted row,
 * refresh the list, start the contextual action mode when selection mode turns on, and set the
 * toolbar subtitle from the selected category. Ads are enabled in onResume, disabled in onPause,
 * and the adapter is released in onDestroy.
 */
package com.quanedex.notepat.ui.fragments;

import app.notes.list.CategorySelection;
import app.notes.list.NoteAdapter;
import app.notes.list.NoteSelectionCallback;
import app.notes.list.NotesViewModel;
import app.categories.CategoryViewModel;
import app.dialogs.SortNotesDialog;
import app.core.AppComponents;
import logging.Logger2;
import app.support.AppUtils;
import app.support.SupportMailer;
import layout.ListLayoutHelper;
import search.SearchResult;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanedex.notepat.R;
import com.quanedex.notepat.ads.AdBufferedLoader;
import com.quanedex.notepat.ads.AdService;
import com.quanedex.notepat.importexport.ImportExportActivity;
import com.quanedex.notepat.notes.NoteMetadata;
import com.quanedex.notepat.notes.NoteRepository2;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class NoteListFragment extends Fragment implements NoteAdapter.NoteClickListener {

    /**
     * The hosting activity must implement this interface; onAttach throws otherwise.
     */
    public interface NoteInteractionListener {
        void onNoteClicked(NoteMetadata metadata, int position);
        void onActionModeStarted();
        void onSelectionChanged(Collection ids);
        void onSelectionCleared();
    }

    private NoteInteractionListener listener;
    /**
     * Only read in this class, so the list always gets a LinearLayoutManager; any value above 1
     * would switch it to a grid.
     */
    private int columnCount = 1;
    private NoteAdapter adapter;
    private CategoryViewModel categoryViewModel;
    private NotesViewModel viewModel;
    private NoteRepository2 noteStore;
    private RecyclerView recyclerView;

    // menu item actionMode
    private ActionMode actionMode;
    private NoteSelectionCallback actionModeCallback;
    /**
     * The id of the last highlighted note, kept so its row can be redrawn to clear the highlight
     * when another note is selected.
     */
    private String selectedNoteId;

    private AdService adService;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NoteInteractionListener){
            this.listener = (NoteInteractionListener) context;
        } else {
            throw new IllegalStateException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        noteStore = AppComponents.getInstance(getContext()).getNotesController();
        adService = AppComponents.getInstance(getContext()).getAdService();
        // Scoped to the FragmentActivity from getActivity(), so the view model is shared with other
        // fragments of that activity and outlives this one.
        viewModel = (NotesViewModel) new ViewModelProvider(getActivity()).get(NotesViewModel.class);
        // The observers use the fragment as lifecycle owner and are registered in onCreate, so
        // they stay active until onDestroy rather than following the view.
        observeViewModel(viewModel);
        // Set here and reset to false in onDetach.
        viewModel.setLoading(true);
        // Shared with other fragments of the activity and passed to the selection callback when
        // action mode starts.
        categoryViewModel = (CategoryViewModel) new ViewModelProvider(getActivity()).get(CategoryViewModel.class);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.note_list_options, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_note_list, container, false);

        // Set the adapter
        if (view.findViewById(R.id.listViewNotes) instanceof RecyclerView) {
            final Context context = view.findViewById(R.id.listViewNotes).getContext();
            final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.listViewNotes);
            this.recyclerView = recyclerView;

            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }

            // Native ads are considered only when the host's local class name is exactly
            // "MainActivity".
            boolean mainActivity = (getActivity() != null)
                    && "MainActivity".equals(getActivity().getLocalClassName());
            // Every one of these checks must pass before ads are preloaded.
            boolean initializeAds = adService.shouldShowInterstitial(getActivity())
                    && adService.isAdTypeShown(AdService.AdType.NATIVE_AD)
                    && mainActivity
                    && AppUtils.canLoadAds(getActivity())
                    && !adService.isNativeAdInErrorWait();

            if (initializeAds) {
                preloadAds();
            }
            // The adapter gets ad positions only if shouldShowNativeAd also holds, so ads can be
            // preloaded without the adapter reserving slots for them.
            adapter = createAdapter(initializeAds && adService.shouldShowNativeAd());

            recyclerView.setAdapter(adapter);
        }
        return view;
    }

    private NoteAdapter createAdapter(boolean initializeAds) {
        // An empty list means the adapter reserves no ad slots.
        List adPositions = initializeAds ? adService.getNoteListAdPositions() : Collections.EMPTY_LIST;
        return new NoteAdapter((AppCompatActivity) getActivity(), adPositions, this);
    }

    private void preloadAds() {
        int positionsCount = adService.getNoteListAdPositions().size();
        final AdBufferedLoader loader = adService.getNativeAdLoader();
        int loadedCount = loader.getLoadedCount();
        // Loads only the missing ads. For example, 3 positions with 1 already loaded requests 2
        // more; if as many or more are already loaded, nothing is requested.
        int diff = positionsCount - loadedCount;
        if (diff > 0) {
            loader.loadAds(diff);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.adapter != null) {
            adapter.release();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        if (actionMode != null) {
            // Ends any open action mode before the host goes away.
            actionMode.finish();
        }
        // The view model outlives this fragment, so the loading flag and the search result are
        // reset to keep stale values from reaching the next user.
        this.viewModel.setLoading(false);
        this.viewModel.setSearchResult(new SearchResult());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.note_list_menu_import) {
            Intent intent = ImportExportActivity.createImportIntent(getContext());
            startActivity(intent);
            consumed = true;
        } else if (item.getItemId() == R.id.note_list_menu_export) {
            // Exports every note id held by the repository, not just the visible or selected
            // notes.
            String[] ids = (String[]) noteStore.getNoteIds().toArray(new String[0]);
            Intent intent = ImportExportActivity.createExportIntent(getContext(), ids);
            startActivity(intent);
            consumed = true;
        } else if (item.getItemId() == R.id.note_list_menu_sort) {
            // The notes are reloaded after the dialog reports back; the sorted value is not read.
            SortNotesDialog.show(getActivity(), sorted -> viewModel.reloadNotes());
            consumed = true;
        } else if (item.getItemId() == R.id.note_list_menu_select_notes) {
            // Turning selection mode on triggers the observer that starts action mode; then every
            // current note id is toggled.
            this.viewModel.setSelectionMode(true);
            consumed = true;
            NotesViewModel viewModel = this.viewModel;
            viewModel.toggleSelections((Collection) viewModel.getNoteIds().getValue());
        }
        return consumed;
    }

    @Override
    public void onNoteClick(NoteMetadata metadata, int position) {
        // A null metadata item opens the support contact flow instead of a note.
        if (metadata == null) {
            SupportMailer.contactSupport(getActivity());
        } else {
            if (listener != null) {
                // Nothing happens when no listener is attached. In selection mode a tap only
                // toggles the note's selection.
                if ((Boolean) this.viewModel.getSelectionMode().getValue()) {
                    this.viewModel.toggleSelection(metadata.getId());
                } else {
                    // The note id is stored through setSelectedCategoryId, whose observer redraws
                    // the highlighted row, and then the tap goes to the host.
                    this.viewModel.setSelectedCategoryId(metadata.getId());
                    listener.onNoteClicked(metadata, position);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.adapter.setAdsEnabled(false);
    }

    @Override
    public void onNoteLongClick(NoteMetadata metadata, int position) {
        // Ignored while selection mode is already on. Otherwise the long-pressed note becomes the
        // first toggled selection.
        if (!(Boolean) this.viewModel.getSelectionMode().getValue()
                && getActivity() instanceof AppCompatActivity) {
            NotesViewModel viewModel = this.viewModel;
            viewModel.setSelectionMode(true);
            viewModel.toggleSelection(metadata.getId());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.setAdsEnabled(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppComponents appComponents = AppComponents.getInstance(requireContext());
        Logger2 logger = appComponents.getDataCache();
        // The helper decides whether a banner and the FAB backdrop are attached at all.
        ListLayoutHelper layoutHelper = new ListLayoutHelper(getResources(), PreferenceManager.getDefaultSharedPreferences(requireContext()), noteStore, logger);
        if (layoutHelper.shouldAttach()) {
            layoutHelper.attachBanner(requireContext(), view.findViewById(R.id.banner_container));
            View backdrop = view.findViewById(R.id.fab_backdrop);
            // Posted to run later on the view's queue. By then getActivity() may be gone, hence the null
            // checks.
            view.post(() -> {
                // the fab belongs to the hosting activity
                if (getActivity() != null && backdrop != null) {
                    layoutHelper.attachFab((FloatingActionButton) getActivity().findViewById(R.id.fab_new_note), backdrop);
                }
            });
        }
    }

    /**
     * Needs the view to be created, because recyclerView is assigned in onCreateView.
     */
    public void scrollTo(int index) {
        recyclerView.scrollToPosition(index);
    }

    private void observeViewModel(NotesViewModel viewModel) {
        // Fires for the stored id and skips the update until the adapter exists.
        viewModel.getSelectedCategoryId().observe(this, (selectedNoteId) -> {
            if (this.adapter != null) {
                updateSelectedNote((String) selectedNoteId);
            }
        });
        // Redraws the whole list on selection changes, but only while the action mode and its
        // callback are active.
        viewModel.getSelectedNotes().observe(this, (selection) -> {
            if (this.actionMode != null && this.actionModeCallback != null) {
                this.adapter.notifyDataSetChanged();
            }
        });
        viewModel.getSelectionMode().observe(this, (selectionMode) -> {
            // Only a true value starts action mode; leaving selection mode is not handled here.
            if ((Boolean) selectionMode) {
                startActionMode();
            }
        });
        viewModel.getNoteIds().observe(this, (newData) -> this.adapter.notifyDataSetChanged());
        viewModel.getSelectedCategory().observe(this, (selectedCategoryId) -> updateToolbarTitle((CategorySelection) selectedCategoryId));
    }

    /**
     * The title is always the note-list string. The subtitle is the category name, the
     * uncategorized label, or empty.
     */
    private void updateToolbarTitle(CategorySelection selectedCategoryId) {
        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity())
                    .getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.note_list_title);
                String title;
                if (selectedCategoryId.getCategory() != null) {
                    title = selectedCategoryId.getCategory().name;
                } else {
                    title = selectedCategoryId.isUncategorized() ? getString(R.string.uncategorized) : "";
                }
                actionBar.setSubtitle(title);
            }
        }
    }

    private void updateSelectedNote(String id) {
        // Both empty ids and the undefined-id marker string count as no selection and are ignored.
        if (!"#$@#@$undefined_id_&&(&(&&%%^".equals(id) && !TextUtils.isEmpty(id)) {
            // Outside selection mode the previously highlighted row is redrawn to drop its
            // highlight; in selection mode only the new row is redrawn.
            if (!(Boolean) viewModel.getSelectionMode().getValue()) {
                if (!TextUtils.isEmpty(this.selectedNoteId) && !"#$@#@$undefined_id_&&(&(&&%%^".equals(this.selectedNoteId)) {
                    this.adapter.notifyItemChanged(viewModel.getNoteIndex(this.selectedNoteId));
                }
            }
            this.adapter.notifyItemChanged(viewModel.getNoteIndex(id));
            this.selectedNoteId = id;
        }
    }

    private void startActionMode() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The callback is kept so the selected-notes observer can tell that action mode is active.
        this.actionMode = activity.startActionMode(this.actionModeCallback = new NoteSelectionCallback(activity,
                this.adapter,
                this.viewModel,
                this.categoryViewModel,
                this.listener));
        if (listener != null) {
            listener.onActionModeStarted();
        }
    }
}
