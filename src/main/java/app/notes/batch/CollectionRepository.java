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

import reactive.a_2;
import reactive.q_2;
import reactive.t_2;

import app.storage.Identifiable;
import app.storage.NoteStorageAccess;

import app.functional.f_2;

/**
 * Keeps per-item metadata in the single item's MetadataStore next to the items from source, and
 * syncs it once on first use.
 */
public abstract class CollectionRepository implements Repository {
    protected final Repository source;
    protected final SingleRepository singleRepository;
    private boolean initialized = false;
    private Map cache = new HashMap();
    protected final Logger2 logger;

    CollectionRepository(Repository source, SingleRepository singleRepository, Logger2 logger) {
        this.source = source;
        this.singleRepository = singleRepository;
        this.logger = logger;
    }

    private f_2 instantiateAs(MetadataStore metadataStore, Object id) {
        // Fallback for a failed load: the error is recorded in the cache under id, and the item
        // gets fresh metadata instead.
        return throwable -> {
            getCache().put(id, new StorageException(StorageExceptionType.NotesMetadataException, (Throwable) throwable));
            Deletable metadata = (Deletable) metadataStore.createMetadata(id);

            if (logger != null) {
                logger.log("[RxStgWMe] crCoStMe id: " + id);
            }
            return t_2.r(metadata);
        };
    }

    private t_2 updateSingle(SingleRepository singleRepository, Object obj, Identifiable identifiable) {
        // The item's metadata is stored under obj and the store is written back. obj itself is the
        // result.
        return singleRepository.getSingle().k(ms -> {
            MetadataStore store = (MetadataStore) ms;
            store.putMetadata(obj, (Deletable) store.metadataFrom(identifiable));
            return singleRepository.updateItem(store).h(t_2.r(obj));
        });
    }

    private t_2 syncCollection(Repository source, SingleRepository singleRepository, MetadataStore metadataStore) {
        return source.getAll()
                .n(ids -> {
                    // Errors recorded by an earlier sync are cleared before a new one.
                    getCache().clear();
                    return removeMissing(metadataStore, (Collection) ids);
                })
                .u(saveItem(source, metadataStore))
                .E(metadataStore, (ms, md) -> {
                    ((MetadataStore) ms).putMetadata(((Deletable) md).getId(), (Deletable) md);
                    return ms;
                });
    }

    private f_2 saveItem(Repository source, MetadataStore metadataStore) {
        // For a missing id, the stored item is loaded and its metadata is built from it.
        return id -> source.get(id)
                .s(obj -> (Deletable) metadataStore.metadataFrom(obj))
                .h(m ->{
                    if (logger != null) {
                        logger.log("[RxStgWMe] crMiMe, scs " + id);
                    }
                })
                .u(instantiateAs(metadataStore, id));
    }

    // Emits the ids that have no stored metadata yet
    private q_2 removeMissing(MetadataStore metadataStore, Collection itemIds) {
        return c -> {
            // Ids that already have metadata are skipped, so their existing entries are kept. A
            // duplicate item id is emitted once because of the HashSet.
            Collection stored = metadataStore.getAll();
            HashSet storedIds = new HashSet();
            Iterator sit = stored.iterator();
            while (sit.hasNext()) {
                storedIds.add(((Deletable) sit.next()).getId());
            }
            Iterator iit = (new HashSet(itemIds)).iterator();
            while (iit.hasNext()) {
                Object next = iit.next();
                if (!storedIds.contains(next)) {
                    c.e(next);
                }
            }
            // Completes even when no id is missing.
            c.a();
        };
    }

    private t_2 findItem(Object obj) {
        // Metadata is looked up only after initialization. obj may have no entry in the store.
        return ensureInitialized()
                .h(singleRepository.getSingle())
                .s(ms -> (Deletable) ((MetadataStore) ms).getMetadata(obj));
    }

    protected t_2 loadCollection() {
        return singleRepository.getSingle()
                .v(t -> (MetadataStore) singleRepository.getScheduler().get())
                .k(ms -> syncCollection(source, singleRepository, (MetadataStore) ms));
    }

    public SingleRepository getSingleRepository() {
        return singleRepository;
    }

    public Map getCache() {
        return cache;
    }

    public t_2 getOrLoad() {
        return ensureInitialized()
                .h(singleRepository.getSingle());
    }

    // Loads and stores the metadata once; later calls complete at once
    protected a_2 ensureInitialized() {
        // initialized is read when the chain is built. It is set only once loading and writing the
        // store complete.
        return initialized
                ? a_2.k()
                : loadCollection()
                    .l(store -> singleRepository.updateItem((Identifiable) store))
                    .d(observer ->{
                        initialized = true;
                        observer.a();
                    });
    }

    protected a_2 updateAndRecord(SingleRepository singleRepository, Object obj, f_2 throwingFunction) {
        return singleRepository.getSingle().l(ms -> {
            MetadataStore store = (MetadataStore) ms;
            // throwingFunction receives null when obj has no metadata. Its result replaces the
            // stored entry.
            store.putMetadata(obj, (Deletable) throwingFunction.a((Deletable) store.getMetadata(obj)));
            return singleRepository.updateItem(store);
        });
    }

    @Override
    public t_2 getAll() {
        return source.getAll();
    }

    @Override
    public a_2 delete(Object obj) {
        // Deleting an id without metadata fails with DeletingStorableWithoutMetadata. Otherwise
        // the metadata is kept and marked deleted.
        return ensureInitialized()
                .d(
                        source.delete(obj).d(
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
    public t_2 get(Object obj) {
        return ensureInitialized()
                .h(source.get(obj))
                .K(findItem(obj), (storage, deletable) -> Pair.create(storage, deletable))
                .s(p ->{
                    Pair pair = (Pair) p;
                    Identifiable item = (Identifiable) pair.first;
                    Deletable metadata = (Deletable) pair.second;
                    ((NoteStorageAccess) item).save(metadata);
                    return item;
                });
    }

    @Override
    public a_2 update(Object obj, Identifiable identifiable) {
        // Changes only source. The metadata is left untouched.
        return ensureInitialized()
                .d(source.update(obj, identifiable));
    }

    @Override
    public t_2 add(Identifiable identifiable) {
        return ensureInitialized()
                .h(source.add(identifiable)
                        .k(obj -> updateSingle(singleRepository, obj, identifiable)));
    }

}
