/*
 * Lets the user choose how the note list is ordered and applies the choice through the note
 * manager. The radio list is built from every NoteSortingMethod constant in declaration order, so
 * a list position equals the constant's ordinal. The checked position starts at the manager's
 * current method and follows the user's taps, but nothing is applied until the sort button is
 * pressed. That button stores the chosen method, sorts the notes, tracks the method name and
 * passes true to the optional callback, while cancel passes false.
 */
package com.quanedex.notepat.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.quanedex.notepat.NotepatApplication;
import com.quanedex.notepat.R;
import com.quanedex.notepat.analytics.AnalyticsTracker;
import com.quanedex.notepat.analytics.Trackable;
import com.quanedex.notepat.notes.NoteManager;
import com.quanedex.notepat.notes.NoteSortingMethod;
import com.quanedex.notepat.utils.functional.Consumer;

import java.util.ArrayList;
import java.util.List;

public class SortNotesDialog extends DialogFragment
{
    private static final String SORT_NOTES_TAG = "sort_notes_tag";
    private NoteManager noteManager;
    private Consumer<Boolean> onSortedCallback;
    private AnalyticsTracker analyticsTracker;
    /**
     * Position in the radio list, equal to a NoteSortingMethod ordinal; updated by the item
     * listener and read by the sort button.
     */
    private int selectedOptionIndex = 0;

    public static void showSortNotesDialog(Activity activity,
                                           Consumer<Boolean> callback)
    {
        SortNotesDialog dialog = new SortNotesDialog();
        dialog.setOnSortedCallback(callback);
        dialog.show(activity.getFragmentManager(), SORT_NOTES_TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        NotepatApplication notepatApplication =
                (NotepatApplication) getActivity().getApplication();
        noteManager = notepatApplication.getNoteManager();
        analyticsTracker = notepatApplication.getAnalyticsTracker();

        // Example: if the current method is the third constant, its ordinal 2 pre-checks the third
        // radio item. This runs on every onCreate, so after recreation an unconfirmed selection
        // goes back to the stored method.
        selectedOptionIndex = noteManager.getNoteSortingMethod().ordinal();
    }

    @NonNull @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String[] sortingTypeNames = getSortTypeNames();

        builder.setTitle(R.string.sort_by)
                .setSingleChoiceItems(sortingTypeNames, selectedOptionIndex,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int
                                    which)
                            {
                                // Only remembers the tap; sorting waits for the positive button.
                                SortNotesDialog.this.selectedOptionIndex = which;
                            }
                        })

                        .setPositiveButton(R.string.sort_notes,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog,
                                                        int id)
                                    {
                                        // Indexing values() is valid because the options array has
                                        // one entry per constant in the same order.
                                        NoteSortingMethod selectedSortingMethod =
                                                NoteSortingMethod.values()
                                                [SortNotesDialog.this
                                                        .selectedOptionIndex];
                                        // The method is stored before sortNotes so the sort uses
                                        // the new choice.
                                        noteManager.setNoteSortingMethod(
                                                selectedSortingMethod);
                                        noteManager.sortNotes();

                                        // The label is the enum constant's name, not the localized
                                        // text shown in the list.
                                        trackSortEvent(selectedSortingMethod.name());

                                        if (onSortedCallback != null) {
                                            onSortedCallback.accept(true);
                                        }
                                    }
                                })

                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog,
                                                        int id)
                                    {
                                        // Cancel reports false and leaves the stored method
                                        // unchanged.
                                        if (onSortedCallback != null) {
                                            onSortedCallback.accept(false);
                                        }
                                    }
                                }
                        );
        return builder.create();
    }

    private void trackSortEvent(String sortType)
    {
        Trackable eventTrackable = analyticsTracker.eventTrackableBuilder()
                .withCategory("NoteList")
                .withAction("Sort")
                .withLabel(sortType)
                .build();
        analyticsTracker.track(eventTrackable);
    }

    /**
     * Maps each constant to its localized name through getNameStringId, keeping the order of
     * values().
     */
    private String[] getSortTypeNames()
    {
        List<String> sortTypeNames = new ArrayList<>();

        NoteSortingMethod[] sortingMethods = NoteSortingMethod.values();
        for (NoteSortingMethod type : sortingMethods) {
            sortTypeNames.add(getString(type.getNameStringId()));
        }

        String[] namesArray = new String[sortTypeNames.size()];
        return sortTypeNames.toArray(namesArray);
    }

    /**
     * Private, so the callback is set only by showSortNotesDialog; null is allowed.
     */
    private void setOnSortedCallback(Consumer<Boolean> onSortedCallback)
    {
        this.onSortedCallback = onSortedCallback;
    }
}
