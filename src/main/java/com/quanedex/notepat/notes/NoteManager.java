/*
 * Coordinates text and voice notes, each kept in a file-backed RandomAccessFileInternalStorage
 * with its own folder, and gives one place to create, read, save, delete, count and list them.
 * Each create, save and delete that succeeds calls the registered change listeners afterwards. The
 * chosen sorting method is kept in preferences as an enum ordinal, loaded in the constructor and
 * applied to the text storage by sortNotes. Reads by id search the text storage first, then the
 * voice storage.
 */
package com.quanedex.notepat.notes;

import android.content.Context;

import com.quanedex.notepat.storage.DefaultFileInternalStorage;
import com.quanedex.notepat.storage.RandomAccessFileInternalStorage;
import com.quanedex.notepat.storage.Storage;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;
import com.quanedex.notepat.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public final class NoteManager {
    /**
     * Folder names used by the default constructor, one for each note type.
     */
    private static final String TEXT_NOTES_FOLDER_NAME = "TextNotes";
    private static final String VOICE_NOTES_FOLDER_NAME = "VoiceNotes";
    /**
     * Preference key holding the NoteSortingMethod ordinal.
     */
    private static final String SORTING_METHOD_PREFS_KEY = "sortingMethod";

    private final Context context;

    private RandomAccessFileInternalStorage<String, VoiceNote> voiceNoteStorage = null;
    private RandomAccessFileInternalStorage<String, TextNote> textNoteStorage = null;
    /**
     * Used when no preference is stored; loadSortingMethod may replace it.
     */
    private NoteSortingMethod noteSortingMethod = NoteSortingMethod.BY_EDIT_TIME_DESC;

    private Collection<OnChangeListener> onChangeListeners;


    public NoteManager(Context context) {
        this(context, new DefaultFileInternalStorage(context, TEXT_NOTES_FOLDER_NAME),
                new DefaultFileInternalStorage(context, VOICE_NOTES_FOLDER_NAME));
    }

    /**
     * Both storages start with an edit-time-descending comparator; the text storage is then
     * switched to the loaded method by sortNotes at the end of construction.
     */
    public NoteManager(Context context, Storage<String, TextNote> textStorage,
                       Storage<String, VoiceNote> voiceStorage) {
        this.context = context;

        textNoteStorage = new RandomAccessFileInternalStorage<>(textStorage,
                new NoteComparator<TextNote>(NoteSortingMethod.BY_EDIT_TIME_DESC));

        voiceNoteStorage = new RandomAccessFileInternalStorage<>(voiceStorage,
                new NoteComparator<VoiceNote>(NoteSortingMethod.BY_EDIT_TIME_DESC));

        onChangeListeners = new ArrayList<>();

        // Loading must come before sorting, or the text notes would be sorted by the default
        // method rather than the saved one.
        loadSortingMethod();
        sortNotes();
    }

    private void loadSortingMethod() {
        if (Utils.hasPreference(context, SORTING_METHOD_PREFS_KEY)) {
            // The stored value is an index into NoteSortingMethod.values(), so reordering or
            // removing enum constants changes or breaks the meaning of saved preferences.
            int idx = Utils.getPreference(context, SORTING_METHOD_PREFS_KEY, NoteSortingMethod.BY_EDIT_TIME_DESC.ordinal());
            this.noteSortingMethod = NoteSortingMethod.values()[idx];
        }
    }

    private void saveSortingMethod() {
        Utils.savePreference(context, SORTING_METHOD_PREFS_KEY, noteSortingMethod.ordinal());
    }

    /**
     * Null listeners are ignored. The same listener can be added twice and is then notified twice.
     */
    public void addOnChangeListener(OnChangeListener listener) {
        if (listener != null) {
            onChangeListeners.add(listener);
        }
    }

    public void removeOnChangeListener(OnChangeListener listener) {
        onChangeListeners.remove(listener);
    }

    public void clearOnChangeListeners() {
        onChangeListeners.clear();
    }

    /**
     * If create throws, the exception propagates and listeners are not notified.
     */
    public TextNote createTextNote() throws StorageException {
        TextNote note = new TextNote();
        textNoteStorage.create(note);
        notifyOnChangeListeners();
        return note;
    }

    private void notifyOnChangeListeners() {
        for (OnChangeListener listener : onChangeListeners) {
            if (listener != null) {
                listener.onChange();
            }
        }
    }

    public NoteSortingMethod getNoteSortingMethod() {
        return noteSortingMethod;
    }

    /**
     * Persists the choice but does not re-sort; call sortNotes for it to take effect.
     */
    public void setNoteSortingMethod(NoteSortingMethod noteSortingMethod) {
        this.noteSortingMethod = noteSortingMethod;
        saveSortingMethod();
    }

    /**
     * Only the text storage is re-sorted; voice notes keep the comparator given in the
     * constructor.
     */
    public void sortNotes() {
        textNoteStorage.setComparator(new NoteComparator<TextNote>(noteSortingMethod));
        textNoteStorage.sort();
    }

    public VoiceNote createVoiceNote() {
        VoiceNote note = new VoiceNote();
        try {
            // On failure, null is returned and listeners are not notified.
            voiceNoteStorage.create(note);
            notifyOnChangeListeners();
        } catch (StorageException e) {
            e.printStackTrace();
            return null;
        }
        return note;
    }

    public void saveNote(TextNote textNote) throws StorageException {
        // update edit time
        textNote.lastEditTime = Calendar.getInstance().getTime();

        // The edit time is set before the update so the stored note carries it. If update throws,
        // the in-memory note keeps the new time even though nothing was saved.
        textNoteStorage.update(textNote.getId(), textNote);
        notifyOnChangeListeners();
    }

    public void saveNote(VoiceNote voiceNote) throws StorageException {
        // update edit time
        voiceNote.lastEditTime = Calendar.getInstance().getTime();

        voiceNoteStorage.update(voiceNote.getId(), voiceNote);
        notifyOnChangeListeners();
    }

    // find note of unknown type (text or voice) and return it
    public Note readNote(String id) throws StorageException {
        Note result;

        // An id found in both storages is read as a text note; an id found in neither gives an
        // IdNotFound StorageException.
        if (textNoteStorage.getAllIds().contains(id)) {
            result = textNoteStorage.read(id);
        } else if (voiceNoteStorage.getAllIds().contains(id)) {
            result = voiceNoteStorage.read(id);
        } else {
            throw new StorageException(StorageExceptionType.IdNotFound, id);
        }

        return result;
    }


    public TextNote readTextNote(String id) throws StorageException {
            // An id that belongs to a voice note makes this cast throw ClassCastException.
            return (TextNote) readNote(id);
    }

    /**
     * Reads every note on each call; a storage failure is printed and reported as not saved.
     */
    public boolean isNoteSaved(String id) {
        try {
            for (Note note : getNotes()) {
                if (note != null) {
                    if (note.getId().equals(id)) {
                        return true;
                    }
                }
            }
        } catch (StorageException e) {
            e.printStackTrace();
        }

        return false;
    }

    public void deleteNote(Note note) throws StorageException {
        // A note of any other type is not deleted, yet listeners are still notified.
        if (note instanceof TextNote) {
            textNoteStorage.delete(note.getId());
        } else if (note instanceof VoiceNote) {
            voiceNoteStorage.delete(note.getId());
        }
        notifyOnChangeListeners();
    }

    public int getNotesCount() {
        return getTextNotesCount() + getVoiceNotesCount();
    }

    public int getTextNotesCount() {
        return textNoteStorage.getAllIds().size();
    }

    public int getVoiceNotesCount() {
        return voiceNoteStorage.getAllIds().size();
    }

    public Note getTextNoteAt(int position) {
        // Position follows the text storage's current sort order, so it can change after
        // sortNotes.
        return textNoteStorage.getStorableAt(position);
    }

    public List<Note> getNotes() throws StorageException {
        // Text notes come first, then voice notes; the two parts are not merged into one sorted
        // order.
        List<Note> result = new ArrayList<>();
        result.addAll(getTextNotes());
        result.addAll(getVoiceNotes());

        return result;
    }


    public List<TextNote> getTextNotes() throws StorageException {
        Collection<String> textNoteIds = textNoteStorage.getAllIds();
        List<TextNote> result = new ArrayList<>();

        // One failed read aborts the whole call, and no partial list is returned.
        for (String id : textNoteIds) {
            result.add(textNoteStorage.read(id));
        }

        return result;
    }

    public List<VoiceNote> getVoiceNotes() throws StorageException {
        Collection<String> voiceNoteIds = voiceNoteStorage.getAllIds();
        List<VoiceNote> result = new ArrayList<>();

        for (String id : voiceNoteIds) {
            result.add(voiceNoteStorage.read(id));
        }

        return result;
    }

    /**
     * Called with no arguments after each successful change, so listeners must query the manager
     * again to see what changed.
     */
    public static interface OnChangeListener {
        void onChange();
    }
}
