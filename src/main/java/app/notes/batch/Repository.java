package app.notes.batch;

import reactive.a_2;
import reactive.t_2;

import app.storage.Identifiable;

/**
 * Storage keyed by id. getAll yields the collection of ids.
 */
public interface Repository {
    t_2 getAll();
    a_2 delete(Object id);
    t_2 get(Object id);
    a_2 update(Object id, Identifiable identifiable);
    t_2 add(Identifiable identifiable);
}
