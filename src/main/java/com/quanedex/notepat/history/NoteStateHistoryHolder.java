package com.quanedex.notepat.history;

import android.util.Base64;
import android.content.Context;
import androidx.annotation.Nullable;

import com.quanedex.notepat.notes.Note;
import com.quanedex.notepat.storage.Copyable;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.utils.Utils;

import java.io.Serializable;

/**
 * Holds at most one note snapshot. It is stored in preferences as base64 under
 * NOTE_STATE_PREF_KEY, and the constructor reloads it, so it outlives this object.
 */
public class NoteStateHistoryHolder<T extends Note & Copyable<T> & Serializable>
        implements StateHistoryHolder<T> {
    public static final String NOTE_STATE_PREF_KEY = "noteStateCopy";

    public static final int DEFAULT_CAPACITY = 1;

    private Context context;

    private T note;
    private Long lastEditTimeOnOpeningNote;

    public NoteStateHistoryHolder(Context context) {
        this.context = context;
        note = loadNoteFromPreferences(context);
    }

    // set note and last edit time as base values - do not override past state
    // if these were provided before
    public void onNoteInitialized(@Nullable T note,
                                  @Nullable Long lastEditTimeOnOpeningNote) {
        // This is stored even when null; copyAndUpdate(T) then throws until a non-null time is
        // given.
        this.lastEditTimeOnOpeningNote = lastEditTimeOnOpeningNote;

        // if note has changed only then reset current stored state copy
        if (!isEmpty()) {
            T noteFromPreferences = getStateCopy();

            // if note has changed (checked by comparing IDs of stored and opening note)
            if (noteFromPreferences != null
                    && note != null
                    && !noteFromPreferences.getId().equals(note.getId())) {
                // The old snapshot is dropped only when both IDs are known and differ. The same
                // note reopened keeps its earlier snapshot.
                clear();
                this.lastEditTimeOnOpeningNote = lastEditTimeOnOpeningNote;
            }
        }

        copyAndUpdate(note, lastEditTimeOnOpeningNote);
    }

    @Nullable
    T loadNoteFromPreferences(Context context) {
        T copy;

        if (Utils.hasPreference(context, NOTE_STATE_PREF_KEY)) {
            String noteStr = Utils.getPreference(context, NOTE_STATE_PREF_KEY, null);

            try {
                // The cast is unchecked, so a stored object of another type fails only where it is
                // used. A missing key or failed decoding returns null.
                copy = (T) Utils.base64ToObj(noteStr);
                return copy;
            } catch (StorageException exception) {
                exception.printStackTrace();
            }
        }

        return null;
    }

    void saveNoteToPreferences(Context context, T note) {
        try {
            // On failure the old preference value stays, while the caller may still replace the
            // in-memory note.
            Utils.savePreference(context, NOTE_STATE_PREF_KEY,
                    Base64.encodeToString(note.toBytes(), Base64.DEFAULT));
        } catch (StorageException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clear() {
        Utils.removePreference(context, NOTE_STATE_PREF_KEY);
        note = null;
        // Resetting the time also means copyAndUpdate(T) throws until onNoteInitialized() runs
        // again.
        lastEditTimeOnOpeningNote = null;
    }

    @Override
    public void copyAndUpdate(@Nullable T note) {
        if (lastEditTimeOnOpeningNote == null) {
            throw new IllegalStateException("lastEditTimeOpeningNote is unknown." +
                    " Call onNoteInitialized() first");
        }

        copyAndUpdate(note, lastEditTimeOnOpeningNote);
    }

    // store the copy only if its last edit time equals the last edit time
    // of the note saved on opening
    private void copyAndUpdate(@Nullable T note, Long lastEditTime) {
        // do not do anything if last edit time or note is unknown
        if (lastEditTime == null || note == null) {
            return;
        }

        T copy = note.copy();
        Long copyLastEditTime = copy.getLastEditTime().getTime();

        // A snapshot is kept only while the note is unedited since opening. For example, if it was
        // opened at time 1000 and saved at 2000, nothing is stored, and the opening state
        // survives.
        if (copyLastEditTime != null && copyLastEditTime.equals(lastEditTime)) {
            saveNoteToPreferences(context, copy);
            this.note = copy;
        }
    }

    /**
     * Always throws: with capacity 1 there is never an older state to go back to.
     */
    @Override
    public void revertToPrevious() {
        // NoteStateHistoryHolder has capacity = 1, so there is no previous state
        throw new IllegalStateException("NoteStateHistoryHolder contains only one state");
    }

    @Nullable
    public T getStateCopy() {
        // Each call returns a fresh copy, so callers cannot change the held snapshot.
        return note != null ? note.copy() : null;
    }

    @Override
    public boolean isEmpty() {
        return note == null;
    }

    @Override
    public int getSize() {
        return isEmpty() ? 0 : 1;
    }

    @Override
    public int getCapacity() {
        return DEFAULT_CAPACITY;
    }
}
