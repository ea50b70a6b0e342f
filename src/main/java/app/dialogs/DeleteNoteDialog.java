/*
 * Confirms and performs the deletion of one note whose ID is passed in the fragment arguments.
 * show() sets the callback and puts the ID in the arguments. onCreate fetches the repository, the
 * tracker and the confirm-delete preference. onCreateDialog builds the message from the note's
 * display title. The positive button reloads the metadata, deletes the note (purging it too when
 * the preference is on) and reports success to the callback, while cancel always reports false.
 */
package app.dialogs;

import app.core.AppComponents;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import app.support.AppUtils;

import com.quanedex.notepat.R;
import com.quanedex.notepat.notes.NoteIndex;
import com.quanedex.notepat.notes.NoteMetadata;
import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.ui.widgets.TextNoteWidget;

import com.quanedex.notepat.utils.functional.Consumer;

import app.analytics.NoteMetadataLogMessage;
import app.analytics.ParamSource;

import app.analytics.logging.LoggingTracker;

public class DeleteNoteDialog extends DialogFragment {

    /**
     * Overwritten in onCreate from the confirm-delete preference. When true, deleteNote also
     * purges the note and the message uses the delete wording; when false it uses the
     * move-to-trash wording.
     */
    private boolean confirmDelete = true;

    /**
     * Gets true after a delete with no storage error and false on cancel or failure; it may be
     * null, so every use is guarded.
     */
    private Consumer callback;

    /**
     * Only deleteNote sets this, to true, and nothing resets it, so one failure sticks for the
     * life of this dialog instance.
     */
    private boolean deleteFailed;

    // Note repository
    private NoteRepository2 noteManager;
    private LoggingTracker actionDispatcher;

    /**
     * Storage failures are logged; the widget refresh and the analytics event are skipped,
     * and the caller's callback receives false.
     */
    private void deleteNote(NoteMetadata note)
    {
        try {
            noteManager.deleteNote(note.getId());
            // The purge runs only after deleteNote returned without throwing; if the delete
            // throws, no purge is attempted.
            if( confirmDelete)
                noteManager.purgeNote(note.getId());

            // Text note widgets are refreshed only once the repository calls have succeeded.
            TextNoteWidget.requestWidgetUpdate(getActivity());

            ParamSource params = actionDispatcher.createEvent()
                    .category("TextNote")
                    .action("Delete")
                    .createParams();

            // The tracked event carries the note's metadata together with the TextNote/Delete
            // parameters built above.
            NoteMetadataLogMessage logMessage = new NoteMetadataLogMessage(note, params);
            actionDispatcher.track(logMessage);
        } catch (StorageException e) {
            actionDispatcher.getLogger().log("[DeNoDi] delNote, " + e);
            deleteFailed = true;
        }
    }

    /**
     * Returns null when the arguments have no "noteId" entry.
     */
    private String getNoteId(final Bundle bundle)
    {
        if( bundle.containsKey("noteId"))
        {
            return bundle.getString("noteId");
        }
        return null;
    }

    /**
     * Loads the whole note index on every call and looks the ID up in it. Any exception while
     * loading is logged and treated as having no index, so a missing ID or a load failure both
     * give null.
     */
    private NoteMetadata getNoteMetadata(final Bundle bundle)
    {
        String noteId = getNoteId(bundle);
        NoteIndex index = null;
        try {
            index = noteManager.loadNotesMetadata();
        } catch (Exception e) {
            actionDispatcher.getLogger().log("[DeNoDi]getNtMetFrBnd " + e);
        }

        if (noteId != null && index != null)
        {
            return index.findMetadata(noteId);
        }
        return null;
    }

    /**
     * The title falls back in order: note title, then text preview, then the untitled string. For
     * example, a note with an empty title and preview "Buy milk" shows "Buy milk", and metadata
     * that cannot be loaded gives the untitled string.
     */
    private String getDialogTitle(final Bundle bundle)
    {
        String noteTitle = getString(R.string.text_note_untitled);
        NoteMetadata noteMetadata = getNoteMetadata(bundle);

        if( noteMetadata != null)
        {
            if( !TextUtils.isEmpty(noteMetadata.getTitle()))
                noteTitle = noteMetadata.getTitle();
            else if( !TextUtils.isEmpty(noteMetadata.getTextPreview()))
                noteTitle = noteMetadata.getTextPreview();
        }

        return noteTitle;
    }

    private void setCallback(Consumer result)
    {
        this.callback = result;
    }

    /**
     * Only the note ID goes into the arguments bundle; the callback is set directly on the new
     * instance.
     */
    public static void show(final Activity activity, String noteId, Consumer callback)
    {
        DeleteNoteDialog dialog = new DeleteNoteDialog();
        dialog.setCallback(callback);
        Bundle bundle = new Bundle();
        // only the ID of the note is kept here, its metadata is loaded in this dialog
        bundle.putString("noteId", noteId);
        dialog.setArguments(bundle);
        dialog.show(activity.getFragmentManager(), "delete_note_tag");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        noteManager = AppComponents.getInstance(getActivity()).getNotesController();
        actionDispatcher = AppComponents.getInstance(getActivity()).getTracker();
        // Read once per creation and defaults to true when the preference has never been set.
        confirmDelete = AppUtils.PrefUtils.getPrefBoolean(getActivity().getApplicationContext(), getString(R.string.pref_key_confirm_delete), true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String noteTitle = getDialogTitle(getArguments());
        String message = confirmDelete
                ? String.format(getString(R.string.dialog_confirm_delete), noteTitle)
                : String.format(getString(R.string.dialog_confirm_move_to_trash), noteTitle);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
            .setPositiveButton(R.string.action_delete, (dialog, which) -> {
                // Metadata is looked up again at click time instead of reusing the lookup made for
                // the title. When it is not found, deleteNote is skipped and the callback still
                // reports !deleteFailed.
                NoteMetadata note = getNoteMetadata(getArguments());
                if (note != null) {
                    deleteNote(note);
                }
                if (callback != null) {
                    callback.accept(!deleteFailed);
                }
            })
            .setNegativeButton(R.string.cancel, (dialog1, which) -> {
                if (callback != null) {
                    callback.accept(false);
                }
            });

        return builder.create();
    }
}
