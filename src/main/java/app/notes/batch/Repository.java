/*
 * Reactive CRUD contract keyed by id: reads and adds return a Single, while deletes and updates
 * return a Completable.
 */
package app.notes.batch;

import io.reactivex.Completable;
import io.reactivex.Single;

import app.storage.Identifiable;

public interface Repository {
    Single getAll();
    Completable delete(Object id);
    Single get(Object id);
    Completable update(Object id, Identifiable identifiable);
    Single add(Identifiable identifiable);
}
