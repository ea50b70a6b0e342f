/*
 * Pairs a source repository of items with a SingleRepository holding a MetadataStore, and keeps
 * one metadata entry per item id. The first operation runs a sync: source ids with no stored
 * metadata get entries built from their items, or fresh ones when reading fails, and the store is
 * written back. Afterwards get attaches metadata to each item it returns, add records metadata for
 * new items, and delete flags entries as deleted instead of removing them.
 */
package app.notes.batch;

import androidx.core.util.Pair;

import com.quanedex.notepat.notes.Deletable;
import com.quanedex.notepat.notes.MetadataStore;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import logging.Logger2;

import io.reactivex.Completable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

import app.storage.Identifiable;
import app.storage.NoteStorageAccess;

import io.reactivex.CompletableSource;
import io.reactivex.functions.Function;

public abstract class CollectionRepository implements Repository {
    protected final Repository source;
    protected final SingleRepository singleRepository;
    private boolean initialized = false;
    /**
     * Read failures from the last sync keyed by item id, each wrapped in a StorageException;
     * emptied at the start of every sync.
     */
    private Map cache = new HashMap();
    protected final Logger2 logger;

    CollectionRepository(Repository source, SingleRepository singleRepository, Logger2 logger) {
        this.source = source;
        this.singleRepository = singleRepository;
        this.logger = logger;
    }

    /**
     * Fallback for a failed read: records the error, then supplies new metadata from
     * createMetadata so the sync keeps going instead of failing.
     */
    private Function instantiateAs(MetadataStore metadataStore, Object id) {
        return throwable -> {
            getCache().put(id, new StorageException(StorageExceptionType.NotesMetadataException, (Throwable) throwable));
            Deletable metadata = (Deletable) metadataStore.createMetadata(id);

            if (logger != null) {
                logger.log("[RxStgWMe] crCoStMe id: " + id);
            }
            return Single.just(metadata);
        };
    }

    /**
     * Builds metadata from the added item, stores it under the id that add emitted, writes the
     * whole store back and re-emits that id.
     */
    private Single updateSingle(SingleRepository singleRepository, Object obj, Identifiable identifiable) {
        return singleRepository.getSingle().flatMap(ms -> {
            MetadataStore store = (MetadataStore) ms;
            store.putMetadata(obj, (Deletable) store.metadataFrom(identifiable));
            return singleRepository.updateItem(store).andThen(Single.just(obj));
        });
    }

    private Single syncCollection(Repository source, SingleRepository singleRepository, MetadataStore metadataStore) {
        // Every missing id becomes one metadata object; reduce folds them into the given store,
        // keyed by each metadata's own id, so the Single emits that same mutated store.
        return source.getAll()
                .flatMapObservable(ids -> {
                    getCache().clear();
                    return removeMissing(metadataStore, (Collection) ids);
                })
                .flatMapSingle(saveItem(source, metadataStore))
                .reduce(metadataStore, (ms, md) -> {
                    ((MetadataStore) ms).putMetadata(((Deletable) md).getId(), (Deletable) md);
                    return ms;
                });
    }

    private Function saveItem(Repository source, MetadataStore metadataStore) {
        return id -> source.get(id)
                .map(obj -> (Deletable) metadataStore.metadataFrom(obj))
                .doOnSuccess(m ->{
                    if (logger != null) {
                        logger.log("[RxStgWMe] crMiMe, scs " + id);
                    }
                })
                .onErrorResumeNext(instantiateAs(metadataStore, id));
    }

    // Emits the ids that have no stored metadata yet
    private ObservableSource removeMissing(MetadataStore metadataStore, Collection itemIds) {
        return c -> {
            Collection stored = metadataStore.getAll();
            HashSet storedIds = new HashSet();
            Iterator sit = stored.iterator();
            while (sit.hasNext()) {
                storedIds.add(((Deletable) sit.next()).getId());
            }
            // Copying into a HashSet drops duplicates, so stored ids {1, 2} and source ids [2, 3,
            // 3] emit 3 once; emission order follows the set.
            Iterator iit = (new HashSet(itemIds)).iterator();
            while (iit.hasNext()) {
                Object next = iit.next();
                if (!storedIds.contains(next)) {
                    c.onNext(next);
                }
            }
            c.onComplete();
        };
    }

    /**
     * If reading the stored MetadataStore fails, the supplier's default store is synced in its
     * place.
     */
    protected Single loadCollection() {
        return singleRepository.getSingle()
                .onErrorReturn(t -> (MetadataStore) singleRepository.getScheduler().get())
                .flatMap(ms -> syncCollection(source, singleRepository, (MetadataStore) ms));
    }

    public SingleRepository getSingleRepository() {
        return singleRepository;
    }

    public Map getCache() {
        return cache;
    }

    public Single getOrLoad() {
        return ensureInitialized()
                .andThen(singleRepository.getSingle());
    }

    // Loads and stores the metadata once; later calls complete at once
    protected Completable ensureInitialized() {
        // The flag is read when this method is called, not on subscription, so chains built before
        // the first sync completes each run their own sync; the flag is set only after the synced
        // store has been written.
        return initialized
                ? Completable.complete()
                : loadCollection()
                    .flatMapCompletable(store -> singleRepository.updateItem((Identifiable) store))
                    .andThen((CompletableSource) observer ->{
                        initialized = true;
                        observer.onComplete();
                    });
    }

    /**
     * Applies throwingFunction to the current entry for obj, which may be null, stores the result
     * under obj and writes the store back; an exception from the function fails the Completable.
     */
    protected Completable updateAndRecord(SingleRepository singleRepository, Object obj, Function throwingFunction) {
        return singleRepository.getSingle().flatMapCompletable(ms -> {
            MetadataStore store = (MetadataStore) ms;
            store.putMetadata(obj, (Deletable) throwingFunction.apply((Deletable) store.getMetadata(obj)));
            return singleRepository.updateItem(store);
        });
    }

    @Override
    public Single getAll() {
        // Reads ids straight from the source without triggering the sync.
        return source.getAll();
    }

    @Override
    public Completable delete(Object obj) {
        // The item is removed from the source first and its metadata then stays in the store
        // flagged deleted. A missing entry fails with DeletingStorableWithoutMetadata after the
        // source delete has already happened.
        return ensureInitialized()
                .andThen(
                        source.delete(obj).andThen(
                                updateAndRecord(singleRepository, obj,
                                        (Object md) -> {
                                            if (md == null) {
                                                throw new StorageException(StorageExceptionType.DeletingStorableWithoutMetadata, obj.toString());
                                            }
                                            ((Deletable) md).setDeleted(true);
                                            return md;
                                        }
                                )
                        )
                );
    }

    @Override
    public Single get(Object obj) {
        // Zips the source item with the store after the sync and saves the metadata onto the item,
        // which must be a NoteStorageAccess.
        return ensureInitialized()
                .andThen(source.get(obj))
                .zipWith(getOrLoad(), (storage, ms) -> Pair.create(storage, ms))
                .map(p ->{
                    Pair pair = (Pair) p;
                    Identifiable item = (Identifiable) pair.first;
                    MetadataStore store = (MetadataStore) pair.second;
                    // An item without an entry gets metadata built from the item itself, as a sync does.
                    Deletable metadata = (Deletable) store.getMetadata(obj);
                    if (metadata == null) metadata = (Deletable) store.metadataFrom(item);
                    ((NoteStorageAccess) item).save(metadata);
                    return item;
                });
    }

    @Override
    public Completable update(Object obj, Identifiable identifiable) {
        // Updates leave the metadata unchanged.
        return ensureInitialized()
                .andThen(source.update(obj, identifiable));
    }

    @Override
    public Single add(Identifiable identifiable) {
        // The new item's metadata is recorded only after the source add succeeds.
        return ensureInitialized()
                .andThen(source.add(identifiable)
                        .flatMap(obj -> updateSingle(singleRepository, obj, identifiable)));
    }

}
