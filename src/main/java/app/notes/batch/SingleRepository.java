/*
 * Repository that also exposes one designated item as a MetadataStore, the supplier of its default
 * value, and an update for that item alone.
 */
package app.notes.batch;

import io.reactivex.Completable;
import io.reactivex.Single;

import com.quanedex.notepat.utils.functional.Supplier;

import app.storage.Identifiable;

import com.quanedex.notepat.notes.MetadataStore;

public interface SingleRepository extends Repository {
    Single<MetadataStore> getSingle();
    Supplier getScheduler();
    Completable updateItem(Identifiable identifiable);
}
