package app.notes.batch;

import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;

import java.util.Collection;

import reactive.a_2;
import reactive.t_2;

import scheduling.Scheduler;

import app.storage.Identifiable;

/**
 * Wraps a repository and treats the item with id specially, taking it from scheduler when the
 * repository lacks it.
 */
public abstract class BaseSingleRepository implements SingleRepository {
    private final Repository repository;
    private final Object id;
    private final Scheduler scheduler;

    BaseSingleRepository(Repository parentRepository, Object singleItemId, Scheduler itemSupplier) {
        repository = parentRepository;
        id = singleItemId;
        scheduler = itemSupplier;
    }

    private t_2 filterById(Object id2) {
        // Tests whether id2 is in the collection returned by getAll.
        return repository.getAll().s(c -> {
            return ((Collection) c).contains(id2);
        });
    }

    private t_2 loadAll() {
        // The supplied item is added to the repository before it is read back.
        return t_2.r((Identifiable) scheduler.get()).k(item -> repository.add((Identifiable) item));
    }

    private a_2 idMismatchError(Identifiable identifiable) {
        // A null item or a null id is reported as the text "null".
        String receivedId = identifiable == null || identifiable.getId() == null ? "null" : identifiable.getId().toString();
        String message = "got " + receivedId + " instead of " + id;
        return a_2.r(new StorageException(StorageExceptionType.SingleValueIdExpected, message));
    }

    @Override
    public t_2 getAll() {
        return repository.getAll();
    }

    @Override
    public a_2 delete(Object id2) {
        return repository.delete(id2);
    }

    @Override
    public t_2 get(Object id) {
        // Only the single item's id is routed to getSingle. id must not be null.
        return id.equals(this.id) ? getSingle() : repository.get(id);
    }

    @Override
    public t_2 getSingle() {
        return loadSingle();
    }

    @Override
    public a_2 update(Object obj, Identifiable identifiable) {
        // For the single id, loadSingle is chained ahead of the update.
        return (obj.equals(id) ? a_2.w(loadSingle()) : a_2.k())
                .d(repository.update(obj, identifiable));
    }

    @Override
    public t_2 add(Identifiable identifiable) {
        // identifiable.getId() must not be null here.
        return (identifiable.getId().equals(id) ? a_2.w(loadSingle()) : a_2.k())
                .h(repository.add(identifiable));
    }

    @Override
    public Scheduler getScheduler() {
        return this.scheduler;
    }

    @Override
    public a_2 updateItem(Identifiable identifiable) {
        // Items with another id or a null id fail with SingleValueIdExpected.
        if (!matchesId(identifiable)) {
            return idMismatchError(identifiable);
        }
        return filterById(id)
                .l(present -> (Boolean) present ? repository.update(id, identifiable)
                        : repository.add(identifiable).q());
    }

    // Adds the supplied item first when the repository does not hold it yet
    protected t_2 loadSingle() {
        return filterById(id).k(present -> (Boolean) present ? repository.get(id) : loadAll().k(repository::get));
    }

    boolean matchesId(Identifiable identifiable) {
        return identifiable != null && identifiable.getId() != null && identifiable.getId().equals(id);
    }
}
