package app.notes.batch;

import app.functional.ThrowingFunction;
import app.storage.Identifiable;
import app.storage.MetadataHolder;

import com.quanedex.notepat.notes.Metadata;
import com.quanedex.notepat.notes.MetadataStore;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;

import data.ValueComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import logging.Logger;

import reactive.a_2;
import reactive.n_2;

/** Class capable of taking care of creating, fetching and deleting Notes in batches. */
public abstract class BatchNoteOperations extends CollectionRepository implements RxStorage {
	public BatchNoteOperations(Repository source, SingleRepository singleRepository, Logger log) {
		super(source, singleRepository, log);
	}

	private n_2 updateAll(SingleRepository singleRepository, Collection col) {
		return singleRepository
				.getSingle()
				.n(metadataStore -> {
					Collection<Object> ids = new ArrayList<>();
					for(Object obj : col) {
						Identifiable identifiable = (Identifiable) obj;
						Object id = identifiable.getId();
						Metadata meta = (Metadata) metadataStore.metadataFrom(identifiable);
						metadataStore.put2(id, meta);
						ids.add(id);
					}
					// The metadata store is written once after the loop; the ids come back in
					// input order, duplicates included.
					return singleRepository
							.updateItem(metadataStore)
							.g(n_2.w(ids));
				});
	}

	/**
	 * Each element is converted to an Identifiable first, then gets its stored metadata attached.
	 */
	public n_2 readAll(Collection collection) {
		return ensureInitialized().g(
				n_2.w(collection)
					.u(StorableFunctions::asIdentifiable)
					.P()
					.n(this::deleteAll2)
		);
	}

	/** Attaches the stored metadata to each of the given storables. */
	private n_2 deleteAll2(Collection collection) {
		return getSingleRepository()
				.getSingle()
				.n(
					metadataStore -> {
						for(Object object : collection) {
							Identifiable identifiable = (Identifiable) object;
							// Every element must also be a MetadataHolder, or the cast below
							// fails.
							Metadata meta = (Metadata) metadataStore.getMetadata(identifiable.getId());
							((MetadataHolder) identifiable).save(meta);
						}
						return n_2.w(collection);
					}
				);
	}

	protected a_2 updateAllWith(Collection collection, ValueComparator comparator) {
		return getSingleRepository()
				.getSingle()
				.l(
						metadataStore -> {
							for(Object object : collection) {
								Identifiable identifiable = (Identifiable) object;
								Object id = identifiable.getId();
								Metadata old = (Metadata) metadataStore.getMetadata(id);
								// The comparator gets the storable and its current metadata and
								// decides what is kept.
								metadataStore.put2(id, (Metadata) comparator.merge(identifiable, old));
							}
							return getSingleRepository().updateItem(metadataStore);
						}
				);
	}

	private a_2 deleteAllWith(Collection collection, ThrowingFunction mapper) {
		return getSingleRepository()
				.getSingle()
				.l(
					metadataStore -> {
						for (Object object : collection) {
							// Elements are ids here, not storables, and are used directly as
							// metadata keys.
							Metadata meta = (Metadata) metadataStore.getMetadata(object);
							Metadata result = (Metadata) mapper.apply(meta);
							metadataStore.put2(object, result);
						}
						// The store is written once per batch; if the mapper throws, this write is
						// never reached.
						return getSingleRepository().updateItem(metadataStore);
					}
				);
	}

	@Override
	public a_2 deleteAll(Collection collection) {
		// Duplicates collapse before the id filter, but the metadata step still walks the original
		// collection.
		return ensureInitialized()
				.d(
					n_2.w(new HashSet<>(collection))
						.p(StorableFunctions::isValidId)
						.d(
							deleteAllWith(collection, obj-> {
								// Deletion is soft: the metadata entry is kept and only flagged as
								// deleted.
								Metadata meta = (Metadata) obj;
								// An id with no stored metadata fails the whole batch instead of
								// being skipped.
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
	public n_2 createAll(Collection collection) {
		// Storables are added to the source before any metadata is recorded for them.
		return ensureInitialized()
				.g(
						n_2.w(collection)
								.u(source::add)
								.P()
								.n(list -> updateAll(getSingleRepository(), collection))
				);
	}

}
