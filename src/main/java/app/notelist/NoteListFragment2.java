/*
 * Shows the note list in a RecyclerView and routes taps, long-taps and menu items to a
 * NotesViewModel scoped to the host activity. LiveData observers registered in onCreate drive the
 * UI: a note list change rebinds all rows, a selected-id change moves the row highlight, and
 * multi-select turning on starts a contextual action mode run by SelectionCallback. A plain tap
 * opens NoteActionDialog, whose reported action becomes a toast, and a long tap enters
 * multi-select. The options menu offers bulk purge, restore, share and select-all. Purge and
 * restore first ask for confirmation and then run behind a progress dialog.
 */
package app.notelist;

import app.core.AppComponents;

import app.navdrawer.ErrorReporter;


import app.support.SupportMailer;

import logging.Logger2;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanedex.notepat.R;
import com.quanedex.notepat.importexport.ImportExportActivity;
import com.quanedex.notepat.notes.NoteMetadata;
import com.quanedex.notepat.ui.fragments.CustomDialogFragment;
import com.quanedex.notepat.ui.fragments.ProgressBarDialogFragment;
import com.quanedex.notepat.ui.widgets.TextNoteWidget;

import java.util.List;

public class NoteListFragment2 extends Fragment implements NoteListAdapter.OnNoteClickListener {

    private Logger2 logger;
    private ErrorReporter errorReporter;
    private NotesViewModel viewModel;
    private NoteListAdapter adapter;
    /**
     * Set together with actionMode by startSelectionMode. The selection observer rebinds rows only
     * while both are non-null, which means only after an action mode has been started.
     */
    private SelectionCallback actionCallback;
    private ActionMode actionMode;
    /**
     * Id of the row last highlighted by highlightSelected. It is kept so that row can be rebound
     * when a different note becomes selected outside multi-select.
     */
    private String lastSelectedId;
    /**
     * Column count for the layout chosen in onCreateView: 1 or less gives a single-column list,
     * and a larger value gives a grid with that many columns.
     */
    private int spanCount = 1;

    /**
     * Asks the user to confirm a bulk action and runs callback only if Yes is chosen. No dialog is
     * shown, and callback never runs, when the note list is null or empty or the host is not an
     * AppCompatActivity. Bulk purge and restore therefore do nothing on an empty list.
     */
    private void showConfirm(int textResId, Runnable callback) {
        List<String> set = viewModel.getNoteList().getValue();
        FragmentActivity activity = getActivity();

        if (set == null || set.isEmpty() || !(activity instanceof AppCompatActivity)) {
            return;
        }

        CustomDialogFragment.showMessage(
                (AppCompatActivity) activity,
                getString(textResId),
                CustomDialogFragment.ButtonConfig.OK_CANCEL,
                R.string.yes,
                R.string.cancel,
                confirmed -> {
                    if ((Boolean) confirmed) {
                        callback.run();
                    }
                });
    }

    /**
     * Shows a toast with the result of an operation on a note. The noteId argument is not used.
     *
     * @param event  The radio id NoteActionDialog reports for the action it ran.
     * @param noteId The ID of the note.
     */
    private void showResultToast(Integer event, String noteId) {
        // Only the two dialog actions produce a toast, with the count fixed at 1. Other events
        // are ignored.
        if (Integer.valueOf(R.id.note_restore).equals(event)) {
            String message = String.format(getString(R.string.restore_sel_success_fmt), 1);
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        } else if (Integer.valueOf(R.id.note_delete_forever).equals(event)) {
            String message = String.format(getString(R.string.purge_sel_success_fmt), 1);
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Purges every id in the current note list behind a progress dialog. The list is read once
     * here, so the toast count is its size at that moment: purging 4 notes formats the purge
     * message with 4. A failure is wrapped in an Exception and sent to errorReporter, and no toast
     * is shown.
     */
    private void purgeAllNotes() {
        List<String> notes = viewModel.getNoteList().getValue();
        ProgressBarDialogFragment.show((AppCompatActivity) getActivity(), Completable.fromAction(() -> viewModel.purgeNotes(notes)).toObservable(), "")
                .ignoreElements()
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                            String message = String.format(getContext().getString(R.string.purge_sel_success_fmt), notes.size());
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        },
                        (err) -> errorReporter.report(new Exception(err))
                );
    }

    /**
     * Same flow as purgeAllNotes but restores the notes. On success it also asks TextNoteWidget to
     * refresh before showing the count toast.
     */
    private void restoreAllNotes() {
        List<String> notes = viewModel.getNoteList().getValue();
        ProgressBarDialogFragment.show((AppCompatActivity) getActivity(), Completable.fromAction(() -> viewModel.restoreNotes(notes)).toObservable(), "")
                .ignoreElements()
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                            TextNoteWidget.requestWidgetUpdate(getActivity());
                            String message = String.format(getContext().getString(R.string.restore_sel_success_fmt), notes.size());
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        },
                        e -> errorReporter.report(new Exception(e))
                );
    }


    /**
     * Toggles the note's selection in multi-select mode, otherwise opens the action dialog for
     * the clicked note.
     *
     * @param note     Note that was clicked.
     * @param position Position of the clicked note.
     */

    @Override
    public void onNoteClick(NoteMetadata note, int position) {
        // A null note skips all note handling and opens the support contact flow instead.
        if (note == null) {
            SupportMailer.contactSupport(getActivity());
            return;
        }

        // In multi-select a tap only adds the note to the selection or removes it. Otherwise the
        // note becomes the selected id, which moves the row highlight through the selectedNoteId
        // observer, and the action dialog opens.
        if (viewModel.getMultiSelect().getValue()) {
            viewModel.toggleSelection(note.getId());
        } else {
            viewModel.setSelectedNoteId(note.getId());
            new NoteActionDialog(note.getId(), which -> showResultToast(which, note.getId()))
                    .show(getActivity().getSupportFragmentManager(), null);
        }
    }

    /**
     * Enables multi-selection and selects the long-clicked note.
     *
     * @param note         Note which has been long-clicked.
     * @param notePosition Position of the long-clicked note.
     */
    @Override
    public void onNoteLongClick(NoteMetadata note, int notePosition) {
        // Only a long-click made outside multi-select does anything. Setting the flag lets the
        // multiSelect observer start the action mode, and the note becomes the first selected id.
        if (!viewModel.getMultiSelect().getValue() && getActivity() instanceof AppCompatActivity) {
            viewModel.setMultiSelect(true);
            viewModel.toggleSelection(note.getId());
        }
    }

    /**
     * Creates a fresh SelectionCallback for each mode. That callback tracks the selection and
     * resets multi-select and the selection when the mode is destroyed.
     */
    private void startSelectionMode() {
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        actionCallback = new SelectionCallback(activity, adapter, viewModel);
        this.actionMode = activity.startActionMode(actionCallback);
    }

    /**
     * Rebinds rows so the highlight follows the selected id; empty ids and the fixed sentinel
     * string are ignored. Outside multi-select the previous row is rebound first so it loses its
     * highlight. For example, with lastSelectedId at index 2 and id at index 5, rows 2 and 5 are
     * notified and lastSelectedId becomes id.
     */
    private void highlightSelected(String id) {
        if ("#$@#@$undefined_id_&&(&(&&%%^".equals(id) || TextUtils.isEmpty(id)) {
            return;
        }

        if (!viewModel.getMultiSelect().getValue() && !TextUtils.isEmpty(lastSelectedId) && !"#$@#@$undefined_id_&&(&(&&%%^".equals(lastSelectedId)) {
            adapter.notifyItemChanged(viewModel.getNoteIndex(lastSelectedId));
        }

        adapter.notifyItemChanged(viewModel.getNoteIndex(id));
        lastSelectedId = id;
    }

    private void observeViewModel(NotesViewModel viewModel) {
        // Observers are registered in onCreate, before onCreateView builds the adapter, hence the
        // null check here.
        viewModel.getSelectedNoteId().observe(this, id -> {
            if (adapter != null) {
                highlightSelected(id);
            }
        });

        viewModel.getSelection().observe(this, sel -> {
            if (actionMode != null && actionCallback != null) {
                adapter.notifyDataSetChanged();
            }
        });

        // Only a change to true reacts here; leaving multi-select is handled by
        // SelectionCallback.onDestroyActionMode.
        viewModel.getMultiSelect().observe(this, multi -> {
            if (multi) {
                startSelectionMode();
            }
        });

        // Any change to the note list rebinds every row.
        viewModel.getNoteList().observe(this, data -> {
                    adapter.notifyDataSetChanged();
                }
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = AppComponents.getInstance(getContext()).getDataCache();
        errorReporter = new ErrorReporter(AppComponents.getInstance(getContext()).getTracker(), getContext());
        // Scoped to the host activity, so the view model outlives this fragment's view and is
        // shared with other users of the same activity scope.
        viewModel = new ViewModelProvider(requireActivity()).get(NotesViewModel.class);
        observeViewModel(viewModel);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.note_list_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.nav_note_list2, container, false);
        View view = layout.findViewById(R.id.nav_fragment_recycler_view);
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            if (spanCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
            }
            // The adapter is created only once the view exists. Clicks come back to this fragment
            // through OnNoteClickListener.
            recyclerView.setAdapter(adapter = new NoteListAdapter((AppCompatActivity) getActivity(), this));
        }
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Finishing the mode runs SelectionCallback.onDestroyActionMode, which turns multi-select
        // off and clears the selection in the shared view model.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem to_top) {
        // super runs first for every item, but its result is returned only for items not handled
        // below. Each handled item returns true.
        boolean listHasItems = super.onOptionsItemSelected(to_top);

        if (to_top.getItemId() == R.id.delete_all) {
            showConfirm(R.string.confirm_purge_all, this::purgeAllNotes);
            return true;

        } else if (to_top.getItemId() == R.id.restore_all) {
            showConfirm(R.string.confirm_restore_all, this::restoreAllNotes);
            return true;

        } else if (to_top.getItemId() == R.id.share_all) {
            // Exports the ids of every listed note; an empty list does nothing.
            if (!viewModel.getNoteList().getValue().isEmpty()) {
                String[] strings = viewModel.getNoteList().getValue().toArray(new String[0]);
                startActivity(ImportExportActivity.createExportIntent(getContext(), strings));
            }
            return true;

        } else if (to_top.getItemId() == R.id.select_all_notes) {
            // Turning multi-select on starts the action mode through the observer, and then every
            // listed id is selected.
            viewModel.setMultiSelect(true);
            viewModel.setSelection(viewModel.getNoteList().getValue());
            return true;
        }

        return listHasItems;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // Sets the list title and clears the subtitle.
                actionBar.setTitle(R.string.note_list_title);
                actionBar.setSubtitle("");
            }
        }
    }
}
