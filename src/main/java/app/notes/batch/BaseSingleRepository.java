/*
 * Wraps a Repository so that one designated id behaves as a single item that exists on demand.
 * Reads and writes touching that id first make sure it is stored, adding the supplier's item when
 * the repository lacks it. Other ids, getAll and delete pass straight through to the wrapped
 * repository. updateItem accepts only items carrying the designated id.
 */
package app.notes.batch;

import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;

import java.util.Collection;

import io.reactivex.Completable;
import io.reactivex.Single;

import com.quanedex.notepat.utils.functional.Supplier;

import app.storage.Identifiable;

public abstract class BaseSingleRepository implements SingleRepository {
    private final Repository repository;
    private final Object id;
    private final Supplier scheduler;

    BaseSingleRepository(Repository parentRepository, Object singleItemId, Supplier itemSupplier) {
        repository = parentRepository;
        id = singleItemId;
        scheduler = itemSupplier;
    }

    /**
     * Emits true when the id collection from getAll contains id2, false otherwise.
     */
    private Single filterById(Object id2) {
        return repository.getAll().map(c -> {
            return ((Collection) c).contains(id2);
        });
    }

    private Single loadAll() {
        // Adds the supplier's item and emits whatever id add reports, which loadSingle then reads
        // back.
        return Single.just((Identifiable) scheduler.get()).flatMap(item -> repository.add((Identifiable) item));
    }

    private Completable idMismatchError(Identifiable identifiable) {
        String receivedId = identifiable == null || identifiable.getId() == null ? "null" : identifiable.getId().toString();
        // E.g. an item with id 7 against a designated id 3 yields "got 7 instead of 3"; a missing
        // item or id reads "null".
        String message = "got " + receivedId + " instead of " + id;
        return Completable.error(new StorageException(StorageExceptionType.SingleValueIdExpected, message));
    }

    @Override
    public Single getAll() {
        return repository.getAll();
    }

    @Override
    public Completable delete(Object id2) {
        return repository.delete(id2);
    }

    @Override
    public Single get(Object id) {
        // A null id throws NullPointerException here, since equals is called on it.
        return id.equals(this.id) ? getSingle() : repository.get(id);
    }

    @Override
    public Single getSingle() {
        return loadSingle();
    }

    @Override
    public Completable update(Object obj, Identifiable identifiable) {
        // For the designated id, loading first adds the supplier's item when it is missing and
        // only then forwards the update; other ids forward at once.
        return (obj.equals(id) ? Completable.fromSingle(loadSingle()) : Completable.complete())
                .andThen(repository.update(obj, identifiable));
    }

    @Override
    public Single add(Identifiable identifiable) {
        return (identifiable.getId().equals(id) ? Completable.fromSingle(loadSingle()) : Completable.complete())
                .andThen(repository.add(identifiable));
    }

    @Override
    public Supplier getScheduler() {
        return this.scheduler;
    }

    @Override
    public Completable updateItem(Identifiable identifiable) {
        if (!matchesId(identifiable)) {
            return idMismatchError(identifiable);
        }
        // Updates in place when the id is present and adds the item otherwise, dropping the id
        // that add emits.
        return filterById(id)
                .flatMapCompletable(present -> (Boolean) present ? repository.update(id, identifiable)
                        : repository.add(identifiable).ignoreElement());
    }

    // Adds the supplied item first when the repository does not hold it yet
    protected Single loadSingle() {
        return filterById(id).flatMap(present -> (Boolean) present ? repository.get(id) : loadAll().flatMap(repository::get));
    }

    boolean matchesId(Identifiable identifiable) {
        return identifiable != null && identifiable.getId() != null && identifiable.getId().equals(id);
    }
}
