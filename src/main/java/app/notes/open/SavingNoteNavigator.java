/*
 * Shows notes as a fragment inside the current activity, closing an open note through a
 * confirmation prompt first. openNote takes one of three paths: with no note fragment present it
 * opens at once, for a different note id it closes and then opens, and otherwise it reports false
 * and changes nothing. The open step queues any search query on HighlightColors, passes the note
 * id to setSelectedCategoryId and commits the fragment through NoteOpener.showNoteFragment.
 */
package app.notes.open;

import app.notes.list.NotesViewModel;

import search.HighlightColors;

import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.quanedex.notepat.notes.DialogPrompts;
import com.quanedex.notepat.notes.NoteRequest;
import com.quanedex.notepat.notes.TextNoteEditor;

import com.quanedex.notepat.utils.functional.Consumer;

public class SavingNoteNavigator implements NoteNavigator
{
    private final AppCompatActivity activity;

    private final TextNoteEditor editor;

    private final NotesViewModel noteHolder;

    private final HighlightColors folderStore;

    public SavingNoteNavigator(AppCompatActivity activity, NotesViewModel noteHolder, HighlightColors folderStore)
    {
        this.editor = new ViewModelProvider(activity).get(TextNoteEditor.class);
        this.activity = activity;
        this.noteHolder = noteHolder;
        this.folderStore = folderStore;
    }

    private void showNote(NoteRequest noteToLoad)
    {
        NoteOpener.showNoteFragment(noteToLoad, activity);
    }

    /**
     * Returns false when either request is null or has an empty id; for example, reopening the
     * note already shown gives false.
     */
    private boolean hasNoteChanged(NoteRequest currentNote, NoteRequest noteToLoad)
    {
        return currentNote != null && noteToLoad != null
            && !TextUtils.isEmpty(currentNote.noteId) && !TextUtils.isEmpty(noteToLoad.noteId)
            && !currentNote.noteId.equals(noteToLoad.noteId);
    }

    /**
     * The editor is cleared, the selection reset and doOnClose run only in the removal's commit
     * callback, after the fragment is gone. If no note fragment exists, removeNoteFragment skips
     * that callback, so none of these steps run.
     */
    @Override
    public void closeThen(Runnable doOnClose)
    {
        DialogPrompts.confirmThen(activity, () -> {
            NoteFragmentUtil.removeNoteFragment(activity.getSupportFragmentManager(), () -> {
                editor.clearNotes(false);
                noteHolder.setSelectedCategoryId(null);
                if ( doOnClose != null)
                {
                    doOnClose.run();
                }
            });
        });
    }

    @Override
    public void openNote(
        NoteRequest currentNote, NoteRequest noteToLoad, Consumer<Boolean> onOpenResult)
    {
        Runnable openRunner = () -> {
            if ( noteToLoad != null )
            {
                // Without a HighlightColors instance, any search query is dropped and the note
                // opens without highlighting.
                boolean canHighlight = folderStore != null;
                if ( canHighlight && !TextUtils.isEmpty(noteToLoad.searchQuery) )
                {
                    folderStore.setPendingQuery(noteToLoad.searchQuery);
                }
                noteHolder.setSelectedCategoryId(noteToLoad.noteId);
                showNote(noteToLoad);
            }
            if (onOpenResult != null)
            {
                // A null noteToLoad shows nothing and reports false.
                onOpenResult.accept( noteToLoad != null );
            }
        };
        if ( !NoteFragmentUtil.hasNoteFragment(activity.getSupportFragmentManager()) )
        {
            openRunner.run();
        }
        else if ( hasNoteChanged(currentNote, noteToLoad) )
        {
            // The open waits for the prompt and the fragment removal, so the result callback fires
            // only after both.
            closeThen(openRunner);
        }
        else if (onOpenResult != null)
        {
            onOpenResult.accept(false);
        }
    }

    @Override
    public void clearNoteFragment()
    {
    }
}
