/*
 * Hides how a note is shown and closed, so NoteOpener can drive either activity-based or
 * fragment-based navigation.
 */
package app.notes.open;

import com.quanedex.notepat.notes.NoteRequest;

import com.quanedex.notepat.utils.functional.Consumer;

public interface NoteNavigator
{
    void closeThen(Runnable thenDoThis);

    void openNote(NoteRequest current, NoteRequest open, Consumer<Boolean> onOpenResult);

    void clearNoteFragment();
}
