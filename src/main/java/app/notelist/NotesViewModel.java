package app.notelist;

import app.logging.Logger2;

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

import reactive.t_2;

/**
 * Holds the id list, the selection and the focused note for the list screen. It refreshes whenever
 * the repository reports a change.
 */
public class NotesViewModel extends AndroidViewModel implements NoteRepository2.NoteChangeListener
{
    private final NoteTransactions transactions;
    private final MutableLiveData selectedNoteId;
    private final MutableLiveData selection;
    private final MutableLiveData multiSelect;
    private final MutableLiveData noteList;
    private final NoteRepository2 notesRepository;
    private Logger2 logger;
    private final NoteListCache noteCache;

    public NotesViewModel(Application application)
    {
        this(application, AppComponents.getInstance(application).getNotesController().getStorage());
    }

    NotesViewModel(Application application, NoteTransactions transactions)
    {
        super(application);
        this.transactions = transactions;
        // This is the same literal NoteViewHolder.getNoteId returns, so the value is never null.
        selectedNoteId = new MutableLiveData<>("#$@#@$undefined_id_&&(&(&&%%^");
        selection = new MutableLiveData<>(new HashSet<String>());
        multiSelect = new MutableLiveData<>(false);
        noteList = new MutableLiveData<>(new ArrayList());
        notesRepository = AppComponents.getInstance(application).getNotesController();
        logger = AppComponents.getInstance(application).getDataCache();
        // The listener is removed again in d(). Until then the repository keeps a reference to
        // this view model.
        notesRepository.addListener(this);

        // Must be assigned before refresh(), which reads noteCache.
        noteCache = new NoteListCache(transactions, logger);
        refresh();
    }

    private void refreshNotes()
    {
        noteCache.reload();
        List updated = noteCache.getNotes();
        noteList.l(updated);

        if (getSelection().f() != null && updated != null)
        {
            // Drops selected ids that are no longer listed, so deleted notes do not stay selected.
            // A new set is built instead of changing the current one.
            HashSet oldSelection = new java.util.HashSet<>((Collection)getSelection().f());
            oldSelection.retainAll(updated);
            selection.l(oldSelection);
        }
    }

    @Override
    protected void d()
    {
        super.d();
        notesRepository.removeListener(this);
    }

    void deleteAllNotes() throws StorageException
    {
        // If trashing throws, the selection is left unchanged.
        notesRepository.trashNotes((Collection)getSelection().f());
        ((Set)selection.f()).clear();
        selection.l((Set)selection.f());

        refresh();
    }

    /**
     * Has no refresh of its own: permanentlyDelete already refreshes before the selection is
     * cleared.
     */
    void deleteSelected() throws StorageException
    {
        permanentlyDelete((Collection)getSelection().f());
        ((Set)selection.f()).clear();
        selection.l((Set)selection.f());
    }

    void deleteNotes(Collection ids) throws StorageException
    {
        notesRepository.trashNotes(ids);
        refresh();
    }

    void permanentlyDelete(Collection ids) throws StorageException
    {
        notesRepository.deleteNotesSync(ids);
        refresh();
    }

    public void refresh()
    {
        refreshNotes();
    }

    @Override
    public void onChanged()
    {
        refresh();
    }

    public LiveData getNoteList()
    {
        return noteList;
    }

    public int getNoteIndex(String noteId)
    {
        return noteCache.indexOf(noteId);
    }

    public t_2 getAllNotes()
    {
        return transactions.getNoteList();
    }

    public LiveData getSelection()
    {
        return selection;
    }

    public LiveData getMultiSelect()
    {
        return multiSelect;
    }

    public LiveData getSelectedNoteId()
    {
        return selectedNoteId;
    }

    /**
     * Every failure, including a failed cast, becomes an IOException-type StorageException. The
     * original exception is not kept.
     */
    public TextNote loadNote(String id) throws StorageException
    {
        try
        {
            return (TextNote)transactions.getNote(id).e();

        } catch (Exception e) {

            throw new StorageException(StorageExceptionType.IOException);
        }
    }

    public void setSelectedNoteId(String id)
    {
        // Null or empty ids are replaced with the placeholder, so comparing against this value
        // never meets null.
        selectedNoteId.l(TextUtils.isEmpty(id) ? "#$@#@$undefined_id_&&(&(&&%%^" : id);
    }

    public void setMultiSelect(boolean multiSelect)
    {
        this.multiSelect.n(multiSelect);
    }

    public void setSelection(Collection selection)
    {
        // Copied, so later changes to the caller's collection do not reach the selection.
        this.selection.n(new java.util.HashSet<>(selection));
    }

    public void toggleSelection(String noteId)
    {
        toggleSelection(Collections.singleton(noteId));
    }

    /**
     * Toggles ids in the current set in place. An id listed twice is toggled twice and ends up
     * unchanged.
     */
    public void toggleSelection(Collection noteIds)
    {
        for (Object n : noteIds)
        {
            if (((Set)selection.f()).contains(n))
            {
                ((Set)selection.f()).remove(n);

            } else {

                ((Set)selection.f()).add(n);
            }
        }

        selection.n((Set)selection.f());
    }
}
