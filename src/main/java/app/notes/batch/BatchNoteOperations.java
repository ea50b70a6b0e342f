/*
 * Creates, reads and deletes storables in batches against a source repository, keeping each item's
 * metadata in one shared MetadataStore that is fetched from the SingleRepository and written back
 * whole. Each public operation first waits for ensureInitialized(), then works on the source, and
 * touches metadata only after the source work completes. Creating records fresh metadata per item
 * and emits the ids. Reading copies stored metadata onto each item. Deleting marks metadata as
 * deleted instead of removing the entry.
 */
package app.notes.batch;

import app.functional.ThrowingFunction;
import app.storage.Identifiable;
import app.storage.NoteStorageAccess;

import com.quanedex.notepat.notes.NoteMetadata;
import com.quanedex.notepat.notes.MetadataStore;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;

import com.quanedex.notepat.utils.functional.BiFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import logging.Logger2;

import io.reactivex.Completable;
import io.reactivex.Observable;

/** Class capable of taking care of creating, fetching and deleting Notes in batches. */
public abstract class BatchNoteOperations extends CollectionRepository implements RxStorage {
	public BatchNoteOperations(Repository source, SingleRepository singleRepository, Logger2 log) {
		super(source, singleRepository, log);
	}

	/**
	 * Builds metadata for every item with metadataFrom and stores it under the item's id. The ids
	 * are emitted only after updateItem completes, so subscribers never see an id whose metadata
	 * is unsaved. A duplicated item overwrites its own entry and its id is emitted twice.
	 */
	private Observable updateAll(SingleRepository singleRepository, Collection col) {
		return singleRepository
				.getSingle()
				.flatMapObservable(metadataStore -> {
					Collection<Object> ids = new ArrayList<>();
					for(Object obj : col) {
						Identifiable identifiable = (Identifiable) obj;
						Object id = identifiable.getId();
						NoteMetadata meta = (NoteMetadata) metadataStore.metadataFrom(identifiable);
						metadataStore.putMetadata(id, meta);
						ids.add(id);
					}
					return singleRepository
							.updateItem(metadataStore)
							.andThen(Observable.fromIterable(ids));
				});
	}

	/**
	 * All items are converted and gathered by toList before metadata is attached, so the metadata
	 * store is loaded once for the whole batch rather than once per item.
	 */
	public Observable readAll(Collection collection) {
		return ensureInitialized().andThen(
				Observable.fromIterable(collection)
					.flatMapSingle(StorableFunctions::asIdentifiable)
					.toList()
					.flatMapObservable(list -> attachMetadata((Collection) list))
		);
	}

	/** Attaches the stored metadata to each of the given storables. */
	private Observable attachMetadata(Collection collection) {
		return getSingleRepository()
				.getSingle()
				.flatMapObservable(
					metadataStore -> {
						// Each item receives its stored metadata in place through
						// NoteStorageAccess.save, and the same collection is then emitted.
						for(Object object : collection) {
							Identifiable identifiable = (Identifiable) object;
							NoteMetadata meta = (NoteMetadata) metadataStore.getMetadata(identifiable.getId());
							((NoteStorageAccess) identifiable).save(meta);
						}
						return Observable.fromIterable(collection);
					}
				);
	}

	/**
	 * The comparator gets the item and its currently stored metadata, and its result replaces that
	 * entry. The store is persisted once, after every item has been processed.
	 */
	protected Completable updateAllWith(Collection collection, BiFunction comparator) {
		return getSingleRepository()
				.getSingle()
				.flatMapCompletable(
						metadataStore -> {
							for(Object object : collection) {
								Identifiable identifiable = (Identifiable) object;
								Object id = identifiable.getId();
								NoteMetadata old = (NoteMetadata) metadataStore.getMetadata(id);
								metadataStore.putMetadata(id, (NoteMetadata) comparator.apply(identifiable, old));
							}
							return getSingleRepository().updateItem(metadataStore);
						}
				);
	}

	/**
	 * Here the collection elements are used directly as metadata keys, not as Identifiables. If
	 * the mapper throws, the Completable errors and updateItem is never called.
	 */
	private Completable deleteAllWith(Collection collection, ThrowingFunction mapper) {
		return getSingleRepository()
				.getSingle()
				.flatMapCompletable(
					metadataStore -> {
						for (Object object : collection) {
							NoteMetadata meta = (NoteMetadata) metadataStore.getMetadata(object);
							NoteMetadata result = (NoteMetadata) mapper.apply(meta);
							metadataStore.putMetadata(object, result);
						}
						return getSingleRepository().updateItem(metadataStore);
					}
				);
	}

	@Override
	public Completable deleteAll(Collection collection) {
		// Wrapping the ids in a HashSet means each id is validated and deleted from the source
		// once. The metadata step still receives the original collection, so a duplicate only sets
		// the flag again.
		return ensureInitialized()
				.andThen(
					Observable.fromIterable(new HashSet<>(collection))
						.flatMapCompletable(id -> StorableFunctions.isValidId(id).andThen(source.delete(id)))
						.andThen(
							deleteAllWith(collection, obj-> {
								NoteMetadata meta = (NoteMetadata) obj;
								// By this point the source deletions have already completed.
								// Missing metadata makes the Completable fail before the store is
								// written.
								if(meta == null) {
									throw new StorageException(StorageExceptionType.DeletingStorableWithoutMetadata);
								}
								meta.setDeleted(true);
								return meta;
							})
						)
				)
				;
	}

	/**
	 * Adds given storables to the source, then records their metadata in the {@link MetadataStore}
	 * and stores it (using {@link #getSingleRepository()}).
	 */
	@Override
	public Observable createAll(Collection collection) {
		// Every item must be added to the source before any metadata is written, and any failed
		// add stops the chain. The values returned by add are collected but unused. updateAll
		// reads ids from the original items.
		return ensureInitialized()
				.andThen(
						Observable.fromIterable(collection)
								.flatMapSingle(item -> source.add((Identifiable) item))
								.toList()
								.flatMapObservable(list -> updateAll(getSingleRepository(), collection))
				);
	}

}
