package app.notes.batch;

import reactive.a_2;
import reactive.t_2;

import scheduling.Scheduler;

import app.storage.Identifiable;
import app.storage.ValueSupplier;

public abstract class CachingSingleRepository extends BaseSingleRepository {
    private t_2 cached;

    public CachingSingleRepository(Repository delegatedRepository, Object singleItemId, Scheduler itemSupplier) {
        super(delegatedRepository, singleItemId, itemSupplier);
    }

    @Override
    public a_2 delete(Object obj) {
        // clearCache is chained for every deleted id, not only the single item's id.
        return super.delete(obj).d(clearCache());
    }

    private a_2 updateCache(Identifiable identifiable) {
        return a_2.l(cp -> {
            Object value = ((ValueSupplier) identifiable).getValue();
            // A null value leaves the cache empty, so the next loadSingle loads again.
            cached = value == null ? null : t_2.r((Identifiable) value);
            cp.a();
        });
    }

    @Override
    public a_2 update(Object obj, Identifiable identifiable) {
        // Writes to the single item's id go through updateItem, so the cache is refreshed as well.
        if (matchesId(identifiable)) {
            return updateItem(identifiable);
        }
        return super.update(obj, identifiable);
    }

    @Override
    public a_2 updateItem(Identifiable identifiable) {
        return super.updateItem(identifiable).d(updateCache(identifiable));
    }

    @Override
    protected t_2 loadSingle() {
        t_2 single = cached;
        if (single == null) {
            // The cache is filled from the loaded item. Until then, every call loads again.
            return super.loadSingle().h(identifiable -> cached = t_2.r((Identifiable) identifiable));
        }
        return single;
    }

    public a_2 clearCache() {
        return a_2.l(cp -> {
            cached = null;
            cp.a();
        });
    }
}
