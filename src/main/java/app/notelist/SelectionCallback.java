/*
 * Runs the contextual action mode for multi-selecting notes, acting on the selection held in
 * NotesViewModel. On construction it observes the selection to keep the mode title equal to the
 * number of selected ids. The title and the finish calls use the mode stored by
 * onCreateActionMode. Delete and restore ask for confirmation, then run the view model operation
 * behind a progress dialog and finish the mode. Finishing triggers onDestroyActionMode, which
 * turns multi-select off, clears the selection and stops observing.
 */
package app.notelist;

import app.core.AppComponents;

import app.navdrawer.ErrorReporter;


import app.support.AppUtils;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.quanedex.notepat.R;
import com.quanedex.notepat.importexport.ImportExportActivity;
import com.quanedex.notepat.ui.fragments.CustomDialogFragment;
import com.quanedex.notepat.ui.fragments.ProgressBarDialogFragment;
import com.quanedex.notepat.ui.widgets.TextNoteWidget;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SelectionCallback implements ActionMode.Callback {

    /**
     * Held as one instance so onDestroyActionMode removes exactly the observer registered in the
     * constructor.
     */
    private final Observer<Set<String>> observer = selection -> onSelectionChanged(selection);
    private final RecyclerView.Adapter adapter;
    private final NotesViewModel viewModel;
    private final AppCompatActivity activity;
    private final ErrorReporter errorReporter;

    /**
     * Stored by onCreateActionMode and null until then. While it is null, updateModeTitle does
     * nothing.
     */
    private ActionMode actionMode;

    public SelectionCallback(AppCompatActivity activity, RecyclerView.Adapter adapter, NotesViewModel viewModel) {
        this.activity = activity;
        this.adapter = adapter;
        this.viewModel = viewModel;
        errorReporter = new ErrorReporter(AppComponents.getInstance(activity).getTracker(), activity);
        // Registered against the activity's lifecycle, so it stays attached until removed in
        // onDestroyActionMode.
        viewModel.getSelection().observe(activity, observer);
    }


    private void onSelectionChanged(Set<String> fileNames) {
        updateModeTitle(actionMode, fileNames);
    }

    /**
     * Runs callback only when the user confirms the delete prompt.
     */
    private void confirmAction(Runnable callback) {
        CustomDialogFragment.showMessageWithDefaults(activity, activity.getString(R.string.confirm_delete_selected), CustomDialogFragment.ButtonConfig.OK_CANCEL, confirmed -> {
            if ((Boolean) confirmed) {
                callback.run();
            }
        });
    }

    /**
     * Shows a progress bar while executing provided task. When the task completes,
     * the selection action mode is finished and provided callback is executed.
     *
     * @param completable Task to be executed.
     * @param callback Operation to be performed after task completion.
     */
    private void runTaskThenFinish(ActionMode actionMode, Completable completable, Runnable callback) {
        // Nothing runs while the activity is finishing or destroyed, so no progress dialog is
        // shown on an activity that is going away.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        ProgressBarDialogFragment.show(activity, completable.toObservable(), "")
                .observeOn(AndroidSchedulers.mainThread())
                .ignoreElements()
                .subscribe(() -> {
                    if (callback != null) {
                        callback.run();
                    }
                    this.actionMode.finish();
                }, throwable -> {
                    errorReporter.report(new Exception(throwable));
                    actionMode.finish();
                });
    }

    private void confirmRestore(Runnable callback) {
        CustomDialogFragment.showMessageWithDefaults(activity, activity.getString(R.string.restore_sel_notes_confirm), CustomDialogFragment.ButtonConfig.OK_CANCEL, confirmed -> {
            if ((Boolean) confirmed) {
                callback.run();
            }
        });
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Toggles between all and none. With notes {a,b,c} and selection {a}, every note gets
        // selected; pressing again with {a,b,c} selected clears the selection.
        if (item.getItemId() == R.id.select_all) {
            if (viewModel.getNoteList().getValue() != null) {
                if (!viewModel.getSelection().getValue().containsAll(viewModel.getNoteList().getValue())) {
                    viewModel.setSelection(viewModel.getNoteList().getValue());
                } else {
                    viewModel.setSelection(Collections.emptySet());
                }
                adapter.notifyDataSetChanged();
            }

        } else if (item.getItemId() == R.id.delete_selected) {

            // Copy of the selection taken at tap time, so later changes to the selection don't
            // alter the toast count.
            Set<String> set = new HashSet<>(viewModel.getSelection().getValue());
            if (set.size() > 0) {
                confirmAction(() -> {
                    runTaskThenFinish(mode, Completable.fromAction(viewModel::purgeSelected), () -> {
                        String message = String.format(activity.getString(R.string.purge_sel_success_fmt), set.size());
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    });
                });
            }
        } else if (item.getItemId() == R.id.share_selected) {
            // Sharing needs multi-select on and a non-empty selection. It finishes the mode right
            // after starting the export, which clears the selection.
            if (viewModel.getMultiSelect().getValue() && !viewModel.getSelection().getValue().isEmpty()) {
                String[] strings = viewModel.getSelection().getValue().toArray(new String[0]);
                activity.startActivity(ImportExportActivity.createExportIntent(activity, strings));
                actionMode.finish();
            }
        } else if (item.getItemId() == R.id.restore_selected) {
            Set<String> set = new HashSet<>(viewModel.getSelection().getValue());
            if (set.size() > 0) {
                confirmRestore(() -> {
                    // The widget refresh runs inside the task, after the restore.
                    runTaskThenFinish(mode, Completable.fromAction(() -> {
                        viewModel.restoreSelected();
                        TextNoteWidget.requestWidgetUpdate(activity);
                    }), () -> {
                        String message = String.format(activity.getString(R.string.restore_sel_success_fmt), set.size());
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    });
                });
            }
        }
        // Every item is reported as handled, including items that match no branch.
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.action_mode_menu, menu);
        this.actionMode = actionMode;
        int textColor = AppUtils.getThemeColor(activity, R.attr.toolbarIconTint);
        // Tints each action icon with the theme's toolbar icon tint.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).getIcon().setTint(textColor);
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Mode ended: this leaves multi-select, clears the selection, rebinds rows to drop the
        // selection marks and stops observing the selection.
        viewModel.setMultiSelect(false);
        viewModel.setSelection(Collections.emptySet());
        adapter.notifyDataSetChanged();
        viewModel.getSelection().removeObserver(observer);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    /**
     * Shows the selection count as the title, so 3 selected ids give "3". Nothing happens while
     * mode or sel is null.
     */
    public void updateModeTitle(ActionMode mode, Set<String> sel) {
        if (mode != null && sel != null) {
            mode.setTitle(String.valueOf(sel.size()));
        }
    }
}
