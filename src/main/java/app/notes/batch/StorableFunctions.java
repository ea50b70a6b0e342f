package app.notes.batch;

import app.storage.Identifiable;

import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * Steps shared by the batch operations.
 */
final class StorableFunctions {

    private StorableFunctions() {
    }

    /** The element itself, as a storable. */
    static Single<Identifiable> asIdentifiable(Object item) {
        return Single.fromCallable(() -> (Identifiable) item);
    }

    /** Completes for a non-empty String id; fails with IdNotFound otherwise. */
    static Completable isValidId(Object id) {
        return id instanceof String && !((String) id).isEmpty()
                ? Completable.complete()
                : Completable.error(new StorageException(StorageExceptionType.IdNotFound, String.valueOf(id)));
    }
}
