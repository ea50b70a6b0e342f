/*
 * Asks the user to confirm deleting one note and performs the deletion through the application's
 * note manager. A caller either shows an anchored popup menu whose delete item opens the dialog,
 * or opens the dialog directly. Either way only the note id travels in the fragment arguments, and
 * the note is read back from the manager twice: when the title is built and again when the delete
 * button is pressed. A successful deletion refreshes the home-screen text note widgets and tracks
 * a delete event. An optional callback then receives whether the deletion succeeded.
 */
package com.quanedex.notepat.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.quanedex.notepat.NotepatApplication;
import com.quanedex.notepat.R;
import com.quanedex.notepat.analytics.AnalyticsTracker;
import com.quanedex.notepat.analytics.Trackable;
import com.quanedex.notepat.notes.Note;
import com.quanedex.notepat.notes.NoteManager;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.ui.widgets.TextNoteWidget;
import com.quanedex.notepat.utils.functional.Consumer;

public class DeleteNoteDialogFragment extends DialogFragment
{
    /**
     * Fragment manager tag under which the confirmation dialog is shown.
     */
    public static final String DELETE_NOTE_TAG = "delete_note_tag";

    private NoteManager noteManager;
    private AnalyticsTracker analyticsTracker;

    /**
     * Held only in a field, not in the arguments, so it is null after the framework recreates the
     * fragment; every use is null-checked.
     */
    private Consumer<Boolean> onDeleteCallback;

    /**
     * Result of the latest deleteNote call, read by the positive button right after that call
     * returns.
     */
    private boolean deleteSucceeded;

    /**
     * Shows a menu inflated from R.menu.note_list_popup and anchored to the given view; only the
     * note_popup_delete item has an action, which opens the confirmation dialog without a
     * callback.
     */
    public static void showDeletePopup(View anchor, final Activity activity,
                                       final Note note)
    {
        PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor);
        popupMenu.inflate(R.menu.note_list_popup);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                int id = item.getItemId();

                if (id == R.id.note_popup_delete) {
                    showDeleteNoteDialog(activity, note);
                }
                // Returning false reports the click as not consumed by this listener.
                return false;
            }
        });
        popupMenu.show();
    }

    public static void showDeleteNoteDialog(Activity activity, Note note)
    {
        showDeleteNoteDialog(activity, note, null);
    }

    /**
     * The note id, not the Note object, goes into the arguments so a recreated fragment can read
     * the note again; the callback may be null.
     */
    public static void showDeleteNoteDialog(Activity activity, Note note,
                                            Consumer<Boolean> callback)
    {
        DeleteNoteDialogFragment dialog = new DeleteNoteDialogFragment();
        dialog.setOnDeleteCallback(callback);

        Bundle dialogBundle = new Bundle();
        dialogBundle.putString("noteId", note.getId());
        dialog.setArguments(dialogBundle);

        dialog.show(activity.getFragmentManager(), DELETE_NOTE_TAG);
    }

    public void setOnDeleteCallback(Consumer<Boolean> onDeleteCallback)
    {
        this.onDeleteCallback = onDeleteCallback;
    }

    /**
     * Fetches the shared note manager and tracker from the application object; the manager must be
     * set before onCreateDialog looks up the note title.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        NotepatApplication notepatApplication =
                (NotepatApplication) getActivity().getApplication();
        noteManager = notepatApplication.getNoteManager();
        analyticsTracker = notepatApplication.getAnalyticsTracker();
    }

    @NonNull @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Example: a note titled Shopping gives the delete_note_question text formatted with
        // Shopping, while a missing, empty-titled or unreadable note gives the untitled string
        // instead.
        String noteName = getNoteTitle(getArguments());
        String dialogMessage = String.format(
                getString(R.string.delete_note_question), noteName);

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());

        builder.setMessage(dialogMessage)

                .setPositiveButton(R.string.delete,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                                int id)
                            {
                                // The note is read from storage again at click time rather than
                                // reused from the title lookup.
                                deleteNote(
                                        getNoteFromBundle(getArguments()));

                                if (onDeleteCallback != null) {
                                    // True is reported only when the note manager deleted
                                    // the note; a StorageException inside deleteNote reports
                                    // false.
                                    onDeleteCallback.accept(deleteSucceeded);
                                }
                            }
                        })

                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                                int id)
                            {
                                // Cancelling always reports false and deletes nothing.
                                if (onDeleteCallback != null) {
                                    onDeleteCallback.accept(false);
                                }
                            }
                        }
                );
        return builder.create();
    }

    /**
     * Returns null when the noteId key is absent or reading the note throws StorageException,
     * whose stack trace is printed.
     */
    private Note getNoteFromBundle(Bundle bundle)
    {
        if (bundle.containsKey("noteId")) {
            String id = bundle.getString("noteId");
            try {
                return noteManager.readNote(id);
            }
            catch (StorageException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private String getNoteTitle(Bundle arguments)
    {
        String defaultTitle = getString(R.string.untitled);
        Note note = getNoteFromBundle(arguments);
        return (note != null
                && note.getTitle() != null
                && !note.getTitle().isEmpty())
                ? note.getTitle() : defaultTitle;
    }

    /**
     * deleteSucceeded is reset first so a failure never keeps a true from an earlier call; it
     * turns true right after the manager returns, and the widget refresh and tracking run only
     * when that call did not throw.
     */
    private void deleteNote(Note note)
    {
        deleteSucceeded = false;
        try {
            noteManager.deleteNote(note);
            deleteSucceeded = true;
            TextNoteWidget.updateAllWidgets(getActivity());
            Trackable eventTrackable = analyticsTracker.eventTrackableBuilder()
                    .withCategory("TextNote")
                    .withAction("Delete")
                    .build();
            analyticsTracker.track(eventTrackable);
        }
        catch (StorageException e) {
            e.printStackTrace();
        }
    }
}
