/*
 * Turns an RxJava Repository into blocking SyncStorage calls: each method subscribes to the
 * Repository's source and takes its result on the calling thread. A StorageException error is
 * rethrown as is and any other throwable is wrapped with the IOException type; Lombok's
 * SneakyThrows lets several methods throw it undeclared.
 */
package app.notes.batch;

import app.storage.Identifiable;

import com.quanedex.notepat.storage.StorageException;

import static com.quanedex.notepat.storage.StorageExceptionType.IOException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.SneakyThrows;

import io.reactivex.Completable;
import io.reactivex.Single;

public class BlockingStorageAdapter implements SyncStorage {

    private final Repository storage;

    public BlockingStorageAdapter(Repository storage) {
        this.storage = storage;
    }

    private void awaitCompletion(Completable completable) throws StorageException {
        // blockingGet returns the error, or null once the Completable completes.
        throwIfError(completable.blockingGet());
    }

    @SuppressWarnings("unchecked")
    private <R> R awaitValue(Single<R> single) throws StorageException {
        List<R> values = new ArrayList<>();
        Throwable[] errorHolder = new Throwable[1];
        single.subscribe(values::add, error -> {
            errorHolder[0] = error;
        });
        throwIfError(errorHolder[0]);
        return values.get(0);
    }

    private void throwIfError(Throwable error) throws StorageException {
        if (error != null) {
            throw error instanceof StorageException
                    ? (StorageException) error
                    : new StorageException(IOException, error);
        }
    }

    @Override
    public Collection listIds() {
        Collection<Object> ids = new ArrayList<>();
        try {
            // A failure is printed and swallowed, so callers get an empty collection instead of an
            // exception.
            ids.addAll((Collection) awaitValue(getStorage().getAll()));
        } catch (StorageException e) {
            e.printStackTrace();
        }
        return ids;
    }

    @Override
    public void deleteById(Object id) throws StorageException {
        awaitCompletion(getStorage().delete(id));
    }

    @Override
    public void put(Object id, Object value) throws StorageException {
        putEntry(id, (Identifiable) value);
    }

    @Override
    public Object add(Object object) throws StorageException {
        return addEntry((Identifiable) object);
    }

    @SneakyThrows
    public Object addEntry(Identifiable object) {
        return awaitValue(getStorage().add(object));
    }

    public Repository getStorage() {
        return storage;
    }

    @Override
    @SneakyThrows
    public Identifiable get(Object id) {
        return (Identifiable) awaitValue(getStorage().get(id));
    }

    @SneakyThrows
    public void putEntry(Object id, Identifiable value) {
        awaitCompletion(getStorage().update(id, value));
    }

}
