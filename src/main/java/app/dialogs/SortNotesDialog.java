/*
 * Lets the user pick a note sort order from a single-choice list of every NoteSortingMethod value.
 * onCreate gets the sorter from the hosting activity's NotesViewModel and preselects the current
 * method's ordinal. On confirm the chosen method is set and saved on that shared sorter, logged to
 * analytics under NoteList/Sort with the method name as label, and the callback gets true. Cancel
 * gives the callback false.
 */
package app.dialogs;

import app.notes.list.NotesViewModel;
import app.notes.list.NoteSorter;

import app.core.AppComponents;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.quanedex.notepat.R;
import com.quanedex.notepat.notes.NoteSortingMethod;

import com.quanedex.notepat.utils.functional.Consumer;

import java.util.ArrayList;
import java.util.List;

import app.analytics.AnalyticsTracker;
import app.analytics.ParamSource;

public class SortNotesDialog extends DialogFragment
{
    /**
     * Index into NoteSortingMethod.values(). The labels are built in the same enum order, so the
     * list position, the ordinal and this index all match.
     */
    private int selectedIndex = 0;

    // sorting state taken from the notes view model
    private NoteSorter noteSorter;

    /**
     * Builds one label per enum constant, in declaration order, from each method's string
     * resource.
     */
    private String[] getSortMethodLabels()
    {
        List<String> stringList = new ArrayList<>();
        for(NoteSortingMethod method : NoteSortingMethod.values())
        {
            stringList.add(getString(method.getNameStringId()));
        }
        return stringList.toArray(new String[0]);
    }

    private Consumer callback;

    private AnalyticsTracker actionDispatcher;

    private void setCallback(Consumer result)
    {
        this.callback = result;
    }

    public static void show(final Activity activity, Consumer callback)
    {
        SortNotesDialog dialog = new SortNotesDialog();
        dialog.setCallback(callback);

        dialog.show(activity.getFragmentManager(), "sort_notes_tag");
    }

    private void saveSortMethod(String methodID)
    {
        ParamSource eb = actionDispatcher.createEvent()
                .category("NoteList")
                .action("Sort")
                .label(methodID)
                .createParams();
        actionDispatcher.track(eb);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionDispatcher = AppComponents.getInstance(getActivity()).getTracker();

        // The host must be a FragmentActivity or this cast throws. Using the activity as ViewModel
        // owner means this dialog changes the same sorter the activity's other users of
        // NotesViewModel hold.
        FragmentActivity activity = (FragmentActivity) getActivity();
        NotesViewModel viewModel = new ViewModelProvider(activity).get(NotesViewModel.class);
        noteSorter = viewModel.getNoteSorter();
        NoteSortingMethod currentSortingMethod = noteSorter.getSortingMethod();
        selectedIndex = currentSortingMethod.ordinal();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String[] sortMethodLabels = getSortMethodLabels();
        builder.setTitle(R.string.sort_notes_dialog_sort_by)
                .setSingleChoiceItems(sortMethodLabels, selectedIndex, (dialog, which) -> selectedIndex = which)
                .setPositiveButton(R.string.generic_sort, (dialog, which) -> {

                    // Each tap in the list stores its position in selectedIndex, so tapping the
                    // third item stores 2 and selects values()[2].
                    NoteSortingMethod method = NoteSortingMethod.values()[selectedIndex];
                    noteSorter.setSortingMethod(method);
                    noteSorter.saveSortingMethod();

                    // log to analytics trackers
                    saveSortMethod(method.name());
                    // The callback is optional and is notified only after the sort is applied,
                    // saved and tracked.
                    if(callback != null)
                        callback.accept(true);
                })
                .setNegativeButton(R.string.cancel, (dialog1, which) -> {
                    if(callback != null)
                        callback.accept(false);
                });
        return builder.create();
    }
}
