/*
 * Drives the contextual action bar while notes are selected in a list. The constructor observes
 * the view model's selected-note set so the action mode title shows the count. Each menu item
 * reads the current selection from the model and runs a bulk action: toggling select-all, trashing
 * or deleting after confirmation under a progress dialog, exporting, assigning categories, or
 * setting a color. Most actions end by finishing the action mode, which leads to
 * onDestroyActionMode; that turns selection mode off, empties the selection, tells the listener
 * and removes the observer. The action handlers use actionMode, which is only set once
 * onCreateActionMode has run.
 */
package app.notes.list;

import app.analytics.logging.LoggingTracker;
import app.categories.CategoryPickerDialog;
import app.categories.CategoryViewModel;
import app.core.AppComponents;
import app.navdrawer.ErrorReporter;
import app.support.AppUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.quanedex.notepat.R;
import com.quanedex.notepat.importexport.ImportExportActivity;
import com.quanedex.notepat.ui.fragments.ColorPickerFragment;
import com.quanedex.notepat.ui.fragments.ColorPickerFragmentDialog;
import com.quanedex.notepat.ui.fragments.ColorPickerSettings;
import com.quanedex.notepat.ui.fragments.CustomDialogFragment;
import com.quanedex.notepat.ui.fragments.NoteListFragment;
import com.quanedex.notepat.ui.fragments.ProgressBarDialogFragment;
import com.quanedex.notepat.ui.widgets.TextNoteWidget;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NoteSelectionCallback implements ActionMode.Callback {

    private final AppCompatActivity activity;
    private final RecyclerView.Adapter adapter;
    private final NotesViewModel model;
    private final CategoryViewModel categoryViewModel;
    private final NoteListFragment.NoteInteractionListener listener;

    /**
     * Stays null until onCreateActionMode assigns it; setTitleCount ignores a null mode.
     */
    private ActionMode actionMode;
    private final ErrorReporter errorReporter;

    public NoteSelectionCallback(AppCompatActivity activity, RecyclerView.Adapter adapter, NotesViewModel model, CategoryViewModel categoryViewModel, NoteListFragment.NoteInteractionListener listener) {
        this.activity = activity;
        this.adapter = adapter;
        this.model = model;
        this.categoryViewModel = categoryViewModel;
        this.listener = listener;

        final LoggingTracker tracker = AppComponents.getInstance(activity).getTracker();
        this.errorReporter = new ErrorReporter(tracker, activity);

        // selectionObserver is set by a field initializer, which runs before this constructor
        // body, so it is already non-null here even though it is declared further down.
        this.model.getSelectedNotes().observe(activity, selectionObserver);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.selection_menu, menu);
        this.actionMode = mode;

        // Every item icon in the inflated menu is tinted with the color resolved from the theme
        // attribute.
        int tintColorResId = AppUtils.getThemeColor(activity, R.attr.toolbarIconTint);
        for (int menuPos = 0; menuPos < menu.size(); menuPos++){
            menu.getItem(menuPos).getIcon().setTint(tintColorResId);
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Selection mode is turned off and the selection emptied before the listener is told. The
        // observer is removed at the end and is only added in the constructor, so each new action
        // mode needs a new callback.
        model.setSelectionMode(false);
        model.replaceSelection(Collections.emptySet());
        if(listener != null) listener.onSelectionCleared();
        model.getSelectedNotes().removeObserver(selectionObserver);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu does not change between showings, so there is nothing to update.
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        if(item.getItemId() == R.id.menu_item_selectAll){
            if(model.getNoteIds().getValue() != null) {
                // Acts as a toggle: if any listed note is unselected, all listed ids become
                // selected, and if all are already selected, the selection is cleared. For
                // example, 3 of 5 selected gives all 5, and 5 of 5 gives none.
                if (!model.getSelectedNotes().getValue().containsAll(model.getNoteIds().getValue())) {
                    model.replaceSelection(model.getNoteIds().getValue());
                } else {
                    model.replaceSelection(Collections.emptySet());
                }
                // A full refresh is used because the selected state of any row may have changed.
                adapter.notifyDataSetChanged();
            }
        }

        else if(item.getItemId() == R.id.menu_item_toggleChecked_delete){

            final Context appContext = activity.getApplicationContext();
            String prefMoveToTrash = appContext.getString(R.string.prefs_key_showConfirmDeleteMsg);
            // The preference defaults to true. When true, the notes are moved to trash instead of
            // deleted, and the matching confirmation message is shown.
            final boolean shouldMoveToTrash = AppUtils.PrefUtils.getPrefBoolean(appContext, prefMoveToTrash, true);

            Set<String> selectedNotes = new HashSet<>(model.getSelectedNotes().getValue());

            if(selectedNotes.size() > 0){
                // The work only runs after the user confirms, wrapped in a Completable so
                // runWithProgress can run it behind a progress dialog.
                showConfirmDialog(shouldMoveToTrash, () -> {
                                Completable c = Completable.fromAction(() -> {
                                    if(shouldMoveToTrash) model.moveSelectedNotes();
                                    else model.deleteSelectedNotes();
                                });
                        runWithProgress(mode, c);
                            }
                        );
            }
        }

        else if(item.getItemId() == R.id.menu_item_exportNotesToFile){
            // Needs selection mode on and a non-empty selection. The ids go into the export intent
            // as an array, and the action mode finishes right after launch.
            if(model.getSelectionMode().getValue() && !model.getSelectedNotes().getValue().isEmpty()){
                Set<String> selectedNotes = model.getSelectedNotes().getValue();
                String[] noteIds = selectedNotes.toArray(new String[0]);
                activity.startActivity(ImportExportActivity.createExportIntent(activity, noteIds));
                actionMode.finish();
            }
        }

        else if(item.getItemId() == R.id.menu_item_selectCategory) {
            Set<String> selectedNotes = model.getSelectedNotes().getValue();

            if(selectedNotes != null && selectedNotes.size() > 0) {

                // Categories are counted first, so with zero categories an informational dialog is
                // shown instead of an empty picker.
                categoryViewModel.countCategories()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(noOfCategories -> {

                            if((Integer) noOfCategories == 0) {
                                CategoryPickerDialog.showOkDialog(activity);
                            } else {
                                // The picker opens with nothing preselected, and the chosen set is
                                // saved for every selected note through saveCategories.
                                CategoryPickerDialog dialog = new CategoryPickerDialog(Collections.emptySet(),
                                        chosenCategories -> {
                                            saveCategories(selectedNotes, (Set<Long>) chosenCategories);
                                        }
                                );
                                dialog.show(activity.getSupportFragmentManager(), "categorySelection");
                            }
                        }
                );
            }
        }

        else if(item.getItemId() == R.id.menu_item_chooseNoteColor){

            Set<String> selectedNotes = model.getSelectedNotes().getValue();

            if(selectedNotes != null && selectedNotes.size() > 0) {

                // The model's current note color becomes the picker's initial selection.
                int highlightColor = model.getNoteColor();

                ColorPickerSettings colorPickerSettings = new ColorPickerSettings();
                colorPickerSettings.selectedColor = highlightColor;
                colorPickerSettings.target = ColorPickerFragmentDialog.ColorTarget.HIGHLIGHT;
                colorPickerSettings.paletteSet = ColorPickerFragment.PaletteColorsSet.PASTEL;
                colorPickerSettings.showPalette = false;

                final DialogFragment colorPickerDialog = ColorPickerFragmentDialog.newInstance(colorPickerSettings);

                final FragmentManager fm = activity.getSupportFragmentManager();
                colorPickerDialog.show(fm, null);
                final String resultKey = "clrRslt";
                // The listener is tied to the activity's lifecycle and keyed by resultKey, the
                // same key used to read the chosen color from the bundle.
                fm.setFragmentResultListener(resultKey, activity, (requestKey, bundle) -> {
                    final int resultColor = bundle.getInt(resultKey);
                    // Integer.MIN_VALUE marks "no color chosen"
                    String colorStr = resultColor != Integer.MIN_VALUE ?
                            Integer.toHexString(resultColor).toUpperCase()
                            : "NO_COLOR";
                    // The color is logged as uppercase hex; for example, 0xFFFFCC80 becomes
                    // "FFFFCC80", and the no-color marker becomes "NO_COLOR".
                    AppComponents.getInstance(activity).getDataCache().log(String.format("[NoLiAcMoCa] col %d notes, color #%s",
                            selectedNotes.size(), colorStr));
                    // Passing null instead of a color clears the color of the selected notes.
                    model.setNoteColor(selectedNotes, resultColor != Integer.MIN_VALUE ?
                            resultColor : null);
                    TextNoteWidget.requestWidgetUpdate(activity);
                    // Clearing the listener after its first result keeps a later picker result
                    // from reaching this closure and its old selection.
                    fm.clearFragmentResultListener(resultKey);
                    actionMode.finish();
                });
            }
        }

        // Returns true for every item, including unrecognised ones, so every click counts as
        // handled.
        return true;
    }

    private void runWithProgress(ActionMode mode, Completable c) {

        // The selection is copied before the work runs, because finishing the mode empties the
        // model's selection; the listener gets this copy afterwards.
        Set<String> selectedNotes = new HashSet<>(model.getSelectedNotes().getValue());
        String[] noteIds = model.getSelectedNotes().getValue().toArray(new String[0]);

        // Completable.fromAction is deferred, so when the activity is finishing or destroyed
        // nothing here subscribes and the move or delete does not run.
        if(!activity.isFinishing() && !activity.isDestroyed()){
            String msg = "";
            Observable model = c
                    .toObservable();

            // ignoreElements keeps only completion or error. Both finish the action mode, and an
            // error is wrapped and reported first.
            ProgressBarDialogFragment.show(activity, model, msg)
                    .ignoreElements()
                    .subscribe(() -> {
                                if(listener != null) listener.onSelectionChanged(selectedNotes);
                                mode.finish();
                    },
                            (exc) -> {
                                errorReporter.report(new Exception(exc));
                                mode.finish();
                            });
        }
    }

    private void saveCategories(Set<String> selectedNotes, Set<Long> selectedCategories){
        // Maps each selected note id to the same chosen set; for example, notes {a, b} with
        // categories {1, 2} give a→{1, 2} and b→{1, 2}, saved in one setCategories call.
        Single<Map<String, Set<Long>>> mapSingle =
                Observable.fromIterable(selectedNotes)
                        .toMap(id -> id, id -> selectedCategories);
        mapSingle.flatMapCompletable(map -> categoryViewModel.setCategories(map))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                        Toast.makeText(activity, R.string.categories_set_success, Toast.LENGTH_SHORT).show();
                        actionMode.finish();
                },
                exc-> errorReporter.report(new Exception(exc)));
    }

    private void onSelectionChanged(Set<String> selection){
        setTitleCount(actionMode, selection);
    }

    /**
     * The title is just the count; three selected notes show "3".
     */
    public void setTitleCount(ActionMode mode, Set<String> items){
        if(mode != null && items != null) {
            mode.setTitle(String.valueOf(items.size()));
        }
    }

    /**
     * Kept in a field so the same instance that was observed can be passed to removeObserver.
     */
    private final Observer<Set<String>> selectionObserver = this::onSelectionChanged;

    private void showConfirmDialog(boolean moveToTrash, Runnable confirm){
        CustomDialogFragment.ButtonConfig buttonConfig = CustomDialogFragment.ButtonConfig.OK_CANCEL;
        com.quanedex.notepat.utils.functional.Consumer<Boolean> resultCallback = result -> {
            // Only a positive result runs the action; cancelling does nothing.
            if(result) confirm.run();
        };
        String message = activity.getString(moveToTrash ? R.string.message_confirm_move_to_trash : R.string.message_confirm_delete);
        CustomDialogFragment.showMessageWithDefaults(
                activity,
                message,
                buttonConfig,
                resultCallback);
    }
}
