package app.notelist;

import app.logging.Logger2;

import app.categories.CategoryRepository;
import app.notes.batch.Repository;
import app.storage.Identifiable;
import app.support.AppUtils;

import com.quanedex.notepat.notes.NoteSaver;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;

import java.util.Collection;

import reactive.a_2;
import reactive.i_2;
import reactive.n_2;
import reactive.t_2;

/**
 * Notes move between noteStore and textStore. In each move, the write to one store comes before
 * the delete from the other.
 */
public class NoteTransactions
{
    private final NoteSaver noteStore;
    private final Repository textStore;
    private final CategoryRepository searchIndex;
    private final Logger2 logger;

    public NoteTransactions
            (
                    NoteSaver noteStore,
                    Repository textStore,
                    CategoryRepository searchIndex,
                    Logger2 logger
            )
    {
        this.noteStore = noteStore;
        this.textStore = textStore;
        this.searchIndex = searchIndex;
        this.logger = logger;
    }

    public t_2 getAllNotes()
    {
        return noteStore.getAll();
    }

    public t_2 getNote(String noteId)
    {
        return noteStore.load(noteId);
    }

    public t_2 getNoteList()
    {
        return noteStore.getNoteList();
    }

    /**
     * Besides the note itself, this also removes the searchIndex category whose name equals the
     * note id.
     */
    public a_2 deleteNotes(Collection noteIds)
    {
        return n_2.w(noteIds)
                .M(A2.a_2.c())
                .p(noteId -> noteStore.delete((String)noteId)
                        .d(searchIndex.deleteCategoryByName((String)noteId)))
                .n(() -> logger.log("[NoTr] delNotes " + AppUtils.abbreviateCollection(noteIds)))
                .p(e -> logger.log("[NoTr] delNotes, " + AppUtils.abbreviateCollection(noteIds) + "," + e));
    }

    /**
     * Each note is copied from textStore into noteStore by loadNote before textStore::delete runs
     * for its id.
     */
    public a_2 moveToTrash(Collection noteIds)
    {
        return n_2.w(noteIds)
                .M(A2.a_2.c())
                .s(noteId -> loadNote((String)noteId))
                .p(textStore::delete)
                .n(() -> logger.log("[NoTr] moToTr " + AppUtils.abbreviateCollection(noteIds)))
                .p(e -> logger.log("[NoTr] moToTr, " + e));
    }

    /**
     * The reverse of moveToTrash. Load from noteStore, add to textStore, then delete from
     * noteStore, so the note is written back before its other copy is removed.
     */
    public a_2 undeleteNotes(Collection noteIds)
    {
        return n_2.w(noteIds)
                .M(A2.a_2.c())
                .u(noteStore::load)
                .u(note -> textStore.add((Identifiable)note))
                .p(noteStore::delete)
                .n(() -> logger.log("[NoTr] undNotes " + AppUtils.abbreviateCollection(noteIds)))
                .p(e -> logger.log("[NoTr] undNotes, " + e));
    }

    // A note that fails to deserialize is not copied; only its id is passed on
    private i_2 loadNote(String noteId)
    {
        return i_2.o(textStore.get2(noteId))
                .v(e -> {
                    // Only a StorageException of type DeserializationFailed counts as corrupted;
                    // every other throwable gives false. Every error is logged either way.
                    boolean isCorrupted = false;

                    if (e instanceof StorageException)
                    {
                        isCorrupted = ((StorageException)e).getExceptionType() == StorageExceptionType.DeserializationFailed;
                    }

                    logger.log(String.format("[NoTr] coNoFrStToTr noteId=%s isCrptd=%b thrwbl=%s", noteId, isCorrupted, e));
                    return isCorrupted;
                })
                .i(note -> noteStore.save((TextNote)note).F())
                .C(i_2.r(noteId));
    }
}
