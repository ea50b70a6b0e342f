/*
 * Keeps the last loaded or written single item in memory as a ready Single. loadSingle serves it
 * when set, updateItem refreshes it after writing, and a delete of any id clears it.
 */
package app.notes.batch;

import io.reactivex.Completable;
import io.reactivex.Single;

import com.quanedex.notepat.utils.functional.Supplier;

import app.storage.Identifiable;
import app.storage.ValueSupplier;

public abstract class CachingSingleRepository extends BaseSingleRepository {
    private Single cached;

    public CachingSingleRepository(Repository delegatedRepository, Object singleItemId, Supplier itemSupplier) {
        super(delegatedRepository, singleItemId, itemSupplier);
    }

    @Override
    public Completable delete(Object obj) {
        return super.delete(obj).andThen(clearCache());
    }

    private Completable updateCache(Identifiable identifiable) {
        return Completable.create(cp -> {
            // The item must also be a ValueSupplier; its get() value becomes the cache, and a null
            // value empties it.
            Object value = ((ValueSupplier) identifiable).get();
            cached = value == null ? null : Single.just((Identifiable) value);
            cp.onComplete();
        });
    }

    @Override
    public Completable update(Object obj, Identifiable identifiable) {
        // A matching item goes through updateItem whatever obj says, so the cache is refreshed
        // too.
        if (matchesId(identifiable)) {
            return updateItem(identifiable);
        }
        return super.update(obj, identifiable);
    }

    @Override
    public Completable updateItem(Identifiable identifiable) {
        return super.updateItem(identifiable).andThen(updateCache(identifiable));
    }

    @Override
    protected Single loadSingle() {
        Single single = cached;
        if (single == null) {
            return super.loadSingle().doOnSuccess(identifiable -> cached = Single.just((Identifiable) identifiable));
        }
        return single;
    }

    public Completable clearCache() {
        // Deferred like updateCache: the cache is cleared only when the returned Completable is
        // subscribed.
        return Completable.create(cp -> {
            cached = null;
            cp.onComplete();
        });
    }
}
