/*
 * Adapts a blocking SyncStorage to the Repository interface: each source calls the delegate when
 * subscribed, on the subscriber's thread, and an exception thrown by the delegate reaches the
 * subscriber through onError.
 */
package app.notes.batch;

import app.storage.Identifiable;

import io.reactivex.Completable;
import io.reactivex.Single;

public class RxStorageAdapter implements Repository {

    private final SyncStorage delegate;

    public RxStorageAdapter(SyncStorage delegate) {
        this.delegate = delegate;
    }

    @Override
    public Single getAll() {
        // Errors swallowed inside listIds, as BlockingStorageAdapter does, arrive here as an empty
        // success.
        return Single.create(emitter ->
                emitter.onSuccess(delegate.listIds()));
    }

    @Override
    public Completable delete(Object uuid) {
        return Completable.create(emitter -> {
            delegate.deleteById(uuid);
            emitter.onComplete();
        });
    }

    @Override
    public Single<Identifiable> get(Object uuid) {
        return Single.create(emitter ->
                emitter.onSuccess((Identifiable) delegate.get(uuid)));
    }

    @Override
    public Completable update(Object uuid, Identifiable updated) {
        return Completable.create(emitter -> {
            delegate.put(uuid, updated);
            emitter.onComplete();
        });
    }

    @Override
    public Single add(Identifiable item) {
        return Single.create(emitter -> emitter.onSuccess(delegate.add(item)));
    }

}
