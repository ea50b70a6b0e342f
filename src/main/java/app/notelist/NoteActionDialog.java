/*
 * Builds a trash dialog for one note with a text preview and a radio choice between restoring and
 * purging. onCreate resolves the note id (from the constructor or the saved state), gets the
 * activity-scoped NotesViewModel and loads the note once. onCreateDialog inflates the layout,
 * fills the preview and sends the positive button to handleChoice. Restore calls the view model at
 * once, while purge first opens a second dialog naming the note. Storage failures on every path go
 * to the ErrorReporter rather than being rethrown.
 */
package app.notelist;

import logging.Logger2;

import app.navdrawer.ErrorReporter;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import app.analytics.logging.LoggingTracker;
import app.core.AppComponents;
import checklist.ChecklistText;

import com.quanedex.notepat.R;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.ui.fragments.CustomDialogFragment;

import com.quanedex.notepat.utils.functional.Consumer;

import java.util.Collections;

/**
 * Dialog for one note in the trash: restore it to the notes, or delete it forever (after a
 * confirmation). The callback receives the chosen option's radio id, and only after that action
 * succeeds.
 */
public class NoteActionDialog extends DialogFragment
{
    /**
     * Saved and restored through the bundle; callback is not, so after recreation through the
     * no-argument constructor it is null and handleChoice skips it.
     */
    private String noteId;
    /**
     * Null when loading failed, which bindPreview and the delete prompt both check.
     */
    private TextNote note;
    private ErrorReporter errorReporter;
    private Consumer<Integer> callback;
    /**
     * Scoped to the hosting activity, so it is the same instance NoteListAdapter gets there, and
     * its refresh after restore or purge reaches that list.
     */
    private NotesViewModel viewModel;

    /**
     * Used by the fragment framework on recreation; noteId is then read back in onCreate.
     */
    public NoteActionDialog() { }

    public NoteActionDialog(String noteId, Consumer<Integer> callback)
    {
        this.noteId = noteId;
        this.callback = callback;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Reads back the id that onSaveInstanceState wrote under the same "noteId" key.
        if (savedInstanceState != null)
        {
            noteId = savedInstanceState.getString("noteId");
        }

        LoggingTracker tracker = AppComponents.getInstance(getContext()).getTracker();
        errorReporter = new ErrorReporter(tracker, getContext());
        viewModel = new ViewModelProvider(requireActivity()).get(NotesViewModel.class);

        // If loading fails, note stays null. The preview is then left unbound and the delete prompt
        // falls back to the undefined string.
        try
        {
            // Blocks until the note is read; loadNote turns any failure into a StorageException.
            note = viewModel.loadNote(noteId);

        } catch (StorageException e) {
            errorReporter.report(e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("noteId", noteId);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        // Get the layout inflator
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent because setView hands it to the dialog's own container.
        View view = inflater.inflate(R.layout.dialog_delete_note, null);

        // The data cache serves as the logger for span conversion, and the merge length comes from
        // the config as a long, passed through to TextNote.toSpanned.
        bindPreview(view, AppComponents.getInstance(requireContext()).getDataCache(),
                AppComponents.getInstance(requireContext()).getAdConfig().getLong(AppConfigParam.MERGE_SPANS_MIN_LEN));

        builder.setView(view);
        // AlertDialog closes itself after this runs; the purge confirmation is a separate dialog
        // on the activity, so it stays open.
        builder.setPositiveButton(getString(R.string.action), (dialog, id) -> {
            handleChoice(view);
        });

        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
        });

        return builder.create();
    }

    private void handleChoice(View view)
    {
        RadioGroup group = view.findViewById(R.id.note_delete_options);
        if (group != null)
        {
            // Returns -1 when no option is checked, which matches neither branch, so the click
            // does nothing.
            int id = group.getCheckedRadioButtonId();
            // Restores with no second prompt. The callback runs only if the restore did not throw.
            if (id == R.id.note_restore)
            {
                try
                {
                    viewModel.restoreNotes(Collections.singleton(noteId));
                    if (callback != null)
                    {
                        callback.accept(R.id.note_restore);
                    }

                } catch (StorageException e) {
                    errorReporter.report(e);
                }

            } else if (id == R.id.note_delete_forever) {

                // Falls back from title to text preview to the undefined string; e.g. an empty
                // title with preview "Buy milk" puts "Buy milk" into the prompt.
                String noteIdentity = getString(R.string.undefined);
                if (note != null)
                {
                    if (!TextUtils.isEmpty(note.getTitle()))
                    {
                        noteIdentity = note.getTitle();

                    } else if (note.getMetadata() != null && !TextUtils.isEmpty(note.getMetadata().getTextPreview())) {

                        noteIdentity = note.getMetadata().getTextPreview();
                    }
                }

                String message = String.format(getString(R.string.delete_note_forever_dialog), noteIdentity);

                // The cast requires the host activity to be an AppCompatActivity.
                CustomDialogFragment.showMessage((AppCompatActivity)requireActivity(), message,
                        CustomDialogFragment.ButtonConfig.OK_CANCEL,
                        R.string.delete, R.string.generic_defactor_action,
                        (isOk) ->
                        {
                            // Nothing is deleted unless the confirmation is accepted.
                            if ((Boolean)isOk)
                            {
                                try
                                {
                                    viewModel.purgeNotes(Collections.singleton(noteId));
                                    if (callback != null)
                                    {
                                        callback.accept(R.id.note_delete_forever);
                                    }

                                } catch (StorageException e) {
                                    errorReporter.report(e);
                                }
                            }
                        });
            }
        }
    }

    /**
     * When the note failed to load, the layout keeps its default texts.
     */
    private void bindPreview(View view, Logger2 logger, Long minMergeLen)
    {
        if (note != null)
        {
            TextView titleView = view.findViewById(R.id.note_title);
            titleView.setText(note.getTitle());

            TextView previewView = view.findViewById(R.id.note_summary);

            previewView.setText(previewOf(note, logger, minMergeLen));
        }
    }

    /**
     * Plain notes are rendered through toSpanned and checklist notes as plain check text, both cut
     * by truncatePreview; a null note gives an empty string.
     */
    public static CharSequence previewOf(TextNote note, Logger2 logger, Long minMergeLen)
    {
        if (note != null)
        {
            if (note.getChecklist() == null)
            {
                return truncatePreview(note.toSpanned(logger, minMergeLen));

            } else {

                return truncatePreview(ChecklistText.toPlainCheckText(note.getChecklist()));
            }
        }

        return "";
    }

    /**
     * Copies at most 150 characters, keeping spans in that range, and appends "..." only when text
     * was cut: 200 characters become 150 plus "...", while exactly 150 stay unchanged.
     */
    private static CharSequence truncatePreview(CharSequence preview)
    {
        final int limit = 150;
        final int length = Math.min(preview.length(), limit);
        String trail = length < preview.length() ? "..." : "";

        return new SpannableStringBuilder(preview, 0, length).append(trail);
    }
}
