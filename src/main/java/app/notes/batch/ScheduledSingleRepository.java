/*
 * Caching single-item repository whose supplier hands back the one JsonStorable passed to the
 * constructor.
 */
package app.notes.batch;

import app.storage.JsonStorable;

public class ScheduledSingleRepository extends CachingSingleRepository {

    public ScheduledSingleRepository(Repository r, Object id, JsonStorable item) {
        super(r, id, () -> item);
    }

}
