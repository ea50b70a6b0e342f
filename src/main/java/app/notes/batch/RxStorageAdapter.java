package app.notes.batch;

import app.storage.Identifiable;

import reactive.a_2;
import reactive.t_2;

/**
 * Presents a blocking SyncStorage as a Repository. Each method calls the matching delegate method
 * inside the returned object.
 */
public class RxStorageAdapter implements Repository {

    private final SyncStorage delegate;

    public RxStorageAdapter(SyncStorage delegate) {
        this.delegate = delegate;
    }

    @Override
    public t_2 getAll() {
        return t_2.f(emitter ->
                emitter.b(delegate.listIds()));
    }

    @Override
    public a_2 delete(Object uuid) {
        return a_2.l(emitter -> {
            delegate.deleteById(uuid);
            emitter.a();
        });
    }

    @Override
    public t_2<Identifiable> get2(Object uuid) {
        // The delegate returns Object, so a value that is not Identifiable throws
        // ClassCastException.
        return t_2.f(emitter ->
                emitter.b((Identifiable) delegate.get(uuid)));
    }

    @Override
    public a_2 update(Object uuid, Identifiable updated) {
        return a_2.l(emitter -> {
            delegate.put(uuid, updated);
            emitter.a();
        });
    }

    @Override
    public t_2 add(Identifiable item) {
        return t_2.f(emitter -> emitter.b(delegate.add(item)));
    }

}
