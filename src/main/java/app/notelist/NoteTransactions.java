/*
 * Moves notes between two stores with RxJava: going by moveToTrash and undeleteNotes, noteStore
 * holds trashed notes and textStore the regular ones. Each bulk method streams the ids on the io
 * scheduler and returns a Completable that does nothing until subscribed. moveToTrash copies each
 * note from textStore into noteStore and then deletes it from textStore, undeleteNotes does the
 * reverse, and deleteNotes removes a trashed note and then its category links. Completion and
 * errors are logged with the abbreviated id collection.
 */
package app.notelist;

import logging.Logger2;

import app.categories.CategoryRepository;
import app.notes.batch.Repository;
import app.storage.Identifiable;
import app.support.AppUtils;

import com.quanedex.notepat.notes.NoteSaver;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;

import java.util.Collection;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

public class NoteTransactions
{
    private final NoteSaver noteStore;
    private final Repository textStore;
    private final CategoryRepository categoryRepository;
    private final Logger2 logger;

    public NoteTransactions
            (
                    NoteSaver noteStore,
                    Repository textStore,
                    CategoryRepository categoryRepository,
                    Logger2 logger
            )
    {
        this.noteStore = noteStore;
        this.textStore = textStore;
        this.categoryRepository = categoryRepository;
        this.logger = logger;
    }

    public Single getAllNotes()
    {
        return noteStore.getAll();
    }

    public Single getNote(String noteId)
    {
        return noteStore.get(noteId);
    }

    /**
     * Emits the note index; callers cast it to NoteIndex to look up metadata.
     */
    public Single getNoteList()
    {
        return noteStore.getOrLoad();
    }

    /**
     * Besides the note itself, this also removes the categoryRepository category links of the note
     * id.
     */
    public Completable deleteNotes(Collection noteIds)
    {
        // For each id the note is deleted first and its links only after that, through andThen;
        // separate ids are not ordered against each other.
        return Observable.fromIterable(noteIds)
                .subscribeOn(Schedulers.io())
                .flatMapCompletable(noteId -> noteStore.delete((String)noteId)
                        .andThen(categoryRepository.deleteLinksByNoteId((String)noteId)))
                .doOnComplete(() -> logger.log("[NoTr] delNotes " + AppUtils.abbreviateCollection(noteIds)))
                .doOnError(e -> logger.log("[NoTr] delNotes, " + AppUtils.abbreviateCollection(noteIds) + "," + e));
    }

    public Completable moveToTrash(Collection noteIds)
    {
        // textStore.delete receives what loadNote emits, so a note is removed from textStore only
        // after its copy was added, or directly by id when it was corrupted.
        return Observable.fromIterable(noteIds)
                .subscribeOn(Schedulers.io())
                .flatMapMaybe(noteId -> loadNote((String)noteId))
                .flatMapCompletable(textStore::delete)
                .doOnComplete(() -> logger.log("[NoTr] moToTr " + AppUtils.abbreviateCollection(noteIds)))
                .doOnError(e -> logger.log("[NoTr] moToTr, " + e));
    }

    public Completable undeleteNotes(Collection noteIds)
    {
        return Observable.fromIterable(noteIds)
                .subscribeOn(Schedulers.io())
                .flatMapSingle(noteStore::get)
                .flatMapSingle(note -> textStore.add((Identifiable)note))
                .flatMapCompletable(noteStore::delete)
                .doOnComplete(() -> logger.log("[NoTr] undNotes " + AppUtils.abbreviateCollection(noteIds)))
                .doOnError(e -> logger.log("[NoTr] undNotes, " + e));
    }

    // A note that fails to deserialize is not copied; only its id is passed on
    private Maybe loadNote(String noteId)
    {
        // Wrapping the Single as a Maybe lets a corrupted note become an empty result instead of
        // an error.
        return Maybe.fromSingle(textStore.get(noteId))
                .onErrorComplete(e -> {
                    boolean isCorrupted = false;

                    if (e instanceof StorageException)
                    {
                        isCorrupted = ((StorageException)e).getExceptionType() == StorageExceptionType.DeserializationFailed;
                    }

                    logger.log(String.format("[NoTr] coNoFrStToTr noteId=%s isCrptd=%b thrwbl=%s", noteId, isCorrupted, e));
                    // True swallows the error, only for DeserializationFailed; false lets any
                    // other read error fail the move.
                    return isCorrupted;
                })
                .flatMap(note -> noteStore.add((TextNote)note).toMaybe())
                .switchIfEmpty(Maybe.just(noteId));
    }
}
