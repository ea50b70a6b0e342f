/*
 * Asks the user to confirm reverting the changes made to a note and reports the answer through a
 * callback; the revert itself is left to that callback. The confirm button tracks a revert event
 * before passing true, and cancel passes false. The callback lives only in a field, so a fragment
 * recreated from saved state closes itself in onCreate instead of showing buttons with no
 * receiver.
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
import com.quanedex.notepat.utils.functional.Consumer;

public class RevertNoteDialog extends DialogFragment
{
    private static final String REVERT_NOTE_TAG = "revertNoteTag";

    /**
     * Set only through showRevertNoteDialog; it may be null, so both buttons check it.
     */
    private Consumer<Boolean> onNoteRevertedCallback;
    /**
     * Left null on the recreated path, where the dialog is dismissed at once.
     */
    private AnalyticsTracker analyticsTracker;

    public static void showRevertNoteDialog(Activity activity,
                                            Consumer<Boolean> callback)
    {
        RevertNoteDialog dialog = new RevertNoteDialog();
        dialog.setOnNoteRevertedCallback(callback);
        dialog.show(activity.getFragmentManager(), REVERT_NOTE_TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A non-null saved state means the framework rebuilt this fragment rather than
        // showRevertNoteDialog creating it.
        boolean recreated = (savedInstanceState != null);
        if (recreated) {
            // the callback is not kept across recreation, so the dialog is closed
            dismiss();
        } else {
            Activity activity = getActivity();
            NotepatApplication notepatApplication = (NotepatApplication) activity.getApplication();
            analyticsTracker = notepatApplication.getAnalyticsTracker();
        }
    }

    @NonNull @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.revert_note_question)

                .setPositiveButton(R.string.revert_note_changes,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Tracking runs before the callback, so the event is recorded even
                                // if the callback throws.
                                trackRevertEvent();

                                if (onNoteRevertedCallback != null) {
                                    onNoteRevertedCallback.accept(true);
                                }
                            }
                        })

                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Cancel reports false and records no event.
                                if (onNoteRevertedCallback != null) {
                                    onNoteRevertedCallback.accept(false);
                                }
                            }
                        }
                );
        return builder.create();
    }

    /**
     * Sends a TextNote category, Revert action event with no label.
     */
    private void trackRevertEvent()
    {
        Trackable eventTrackable = analyticsTracker.eventTrackableBuilder()
                .withCategory("TextNote")
                .withAction("Revert")
                .build();
        analyticsTracker.track(eventTrackable);
    }

    /**
     * Private, so callers can pass the callback only through showRevertNoteDialog.
     */
    private void setOnNoteRevertedCallback(Consumer<Boolean> onNoteRevertedCallback)
    {
        this.onNoteRevertedCallback = onNoteRevertedCallback;
    }
}
