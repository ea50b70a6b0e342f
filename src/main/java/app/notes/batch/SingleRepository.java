package app.notes.batch;

import reactive.a_2;
import reactive.t_2;

import scheduling.Scheduler;

import app.storage.Identifiable;

/**
 * Repository with one distinguished item, whose starting value getScheduler supplies.
 */
public interface SingleRepository extends Repository {
    t_2 getSingle();
    Scheduler getScheduler();
    a_2 updateItem(Identifiable identifiable);
}
