/*
 * Keeps the trash list's state in LiveData: the sorted id list, one selected id, a multi-selection
 * set and a multi-select flag. It listens to NoteRepository2, so every repository change, and
 * every restore or purge made here, calls refresh. refresh reloads NoteListCache, posts the new
 * list and drops selected ids no longer listed. The Selected variants of restore and purge also
 * empty the selection afterwards. Loading a note and reloading the list block the calling thread
 * on RxJava results.
 */
package app.notelist;

import logging.Logger2;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.core.AppComponents;

import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Single;

public class NotesViewModel extends AndroidViewModel implements NoteRepository2.NoteChangeListener
{
    private final NoteTransactions transactions;
    private final MutableLiveData<String> selectedNoteId;
    private final MutableLiveData<Set<String>> selection;
    private final MutableLiveData<Boolean> multiSelect;
    private final MutableLiveData<List<String>> noteList;
    private final NoteRepository2 notesRepository;
    private Logger2 logger;
    private final NoteListCache noteCache;

    public NotesViewModel(Application application)
    {
        this(application, AppComponents.getInstance(application).getNotesController().getStorage());
    }

    /**
     * Takes the transactions directly; the repository and logger still come from AppComponents.
     */
    NotesViewModel(Application application, NoteTransactions transactions)
    {
        super(application);
        this.transactions = transactions;
        // Holds the placeholder literal rather than null when nothing is selected, matching
        // NoteViewHolder.getNoteId, so equals comparisons never see null.
        selectedNoteId = new MutableLiveData<>("#$@#@$undefined_id_&&(&(&&%%^");
        selection = new MutableLiveData<>(new HashSet<String>());
        multiSelect = new MutableLiveData<>(false);
        noteList = new MutableLiveData<>(new ArrayList<>());
        notesRepository = AppComponents.getInstance(application).getNotesController();
        logger = AppComponents.getInstance(application).getDataCache();
        // The listener is removed again in onCleared(). Until then the repository keeps a reference to
        // this view model.
        notesRepository.addListener(this);

        noteCache = new NoteListCache(transactions, logger);
        // Posts the cache's list; observers see it only once the post is delivered on the main
        // thread.
        refresh();
    }

    private void refreshNotes()
    {
        noteCache.reload();
        List updated = noteCache.getNotes();
        // postValue delivers on the main thread later, so getValue right after can still return
        // the old list.
        noteList.postValue(updated);

        if (getSelection().getValue() != null && updated != null)
        {
            // Copies before trimming, so a new set is posted; e.g. selection {a, b} with updated
            // list [b, c] posts {b}.
            HashSet<String> oldSelection = new java.util.HashSet<>(getSelection().getValue());
            oldSelection.retainAll(updated);
            selection.postValue(oldSelection);
        }
    }

    @Override
    protected void onCleared()
    {
        super.onCleared();
        notesRepository.removeListener(this);
    }

    /**
     * Deletes the selected notes from the trash for good.
     */
    void purgeSelected() throws StorageException
    {
        // If deleting throws, the selection is left unchanged.
        purgeNotes(getSelection().getValue());
        // Empties the same set in place, then posts it so observers are notified.
        selection.getValue().clear();
        selection.postValue(selection.getValue());
    }

    /**
     * Restores the selected notes from the trash to the notes. Has no refresh of its own:
     * restoreNotes already refreshes before the selection is cleared.
     */
    void restoreSelected() throws StorageException
    {
        restoreNotes(getSelection().getValue());
        selection.getValue().clear();
        selection.postValue(selection.getValue());
    }

    /**
     * Deletes the notes from the trash for good (NoteRepository2.purgeNotes runs
     * NoteTransactions.deleteNotes).
     */
    void purgeNotes(Collection ids) throws StorageException
    {
        notesRepository.purgeNotes(ids);
        refresh();
    }

    /**
     * Moves the notes from the trash back to the notes (NoteRepository2.restoreNotes runs
     * NoteTransactions.undeleteNotes).
     */
    void restoreNotes(Collection ids) throws StorageException
    {
        notesRepository.restoreNotes(ids);
        refresh();
    }

    public void refresh()
    {
        refreshNotes();
    }

    @Override
    public void onChanged()
    {
        // Called by NoteRepository2 on any note change.
        refresh();
    }

    public LiveData<List<String>> getNoteList()
    {
        return noteList;
    }

    public int getNoteIndex(String noteId)
    {
        // -1 when the id is not in the cached list.
        return noteCache.indexOf(noteId);
    }

    public Single getAllNotes()
    {
        return transactions.getNoteList();
    }

    public LiveData<Set<String>> getSelection()
    {
        return selection;
    }

    public LiveData<Boolean> getMultiSelect()
    {
        return multiSelect;
    }

    public LiveData<String> getSelectedNoteId()
    {
        return selectedNoteId;
    }

    public TextNote loadNote(String id) throws StorageException
    {
        try
        {
            // Any failure, including a missing note, is rethrown as a StorageException of type
            // IOException.
            return (TextNote)transactions.getNote(id).blockingGet();

        } catch (Exception e) {

            throw new StorageException(StorageExceptionType.IOException);
        }
    }

    public void setSelectedNoteId(String id)
    {
        // A null or empty id maps to the placeholder.
        selectedNoteId.postValue(TextUtils.isEmpty(id) ? "#$@#@$undefined_id_&&(&(&&%%^" : id);
    }

    public void setMultiSelect(boolean multiSelect)
    {
        // setValue, unlike postValue, has to run on the main thread.
        this.multiSelect.setValue(multiSelect);
    }

    public void setSelection(Collection selection)
    {
        // Stores a copy, so later changes to the passed collection do not reach the selection.
        this.selection.setValue(new java.util.HashSet<String>(selection));
    }

    public void toggleSelection(String noteId)
    {
        toggleSelection(Collections.singleton(noteId));
    }

    public void toggleSelection(Collection noteIds)
    {
        for (Object n : noteIds)
        {
            // Edits the current set in place; e.g. selection {a} toggled with [a, b] becomes {b}.
            if (selection.getValue().contains(n))
            {
                selection.getValue().remove(n);

            } else {

                selection.getValue().add((String) n);
            }
        }

        // Setting the same set again notifies observers of the in-place change.
        selection.setValue(selection.getValue());
    }
}
