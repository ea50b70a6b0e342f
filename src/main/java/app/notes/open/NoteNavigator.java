package app.notes.open;

import com.quanedex.notepat.notes.NoteKey;

import callback.ResultCallback;

/**
 * Opens and closes notes, in a pane or a separate screen.
 */
public interface NoteNavigator
{
    /**
     * Implementations may run thenDoThis later, or not at all.
     */
    void closeThen(Runnable thenDoThis);

    void openNote(NoteKey current, NoteKey open, ResultCallback<Boolean> onOpenResult);

    void clearNoteFragment();
}
