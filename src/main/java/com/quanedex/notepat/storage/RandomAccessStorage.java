/*
 * Wraps a storage and keeps a list of its ids, so objects can be fetched by position and reordered
 * with a comparator. The list is copied from the wrapped storage once at construction and
 * afterwards updated only by this class's create and delete. read and update go straight to the
 * wrapped storage.
 */
package com.quanedex.notepat.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RandomAccessStorage<TId, TObj extends Storable<TId>> implements Storage<TId, TObj>, Sortable<TObj> {

    private Storage<TId, TObj> internalStorage;
    private List<TId> keysList;
    private Comparator<TObj> comparator;

    public RandomAccessStorage(Storage<TId, TObj> internalStorage, Comparator<TObj> comparator) {
        this.internalStorage = internalStorage;
        keysList = new ArrayList<TId>(internalStorage.getAllIds());
        setComparator(comparator);
    }

    @Override
    public TId create(TObj newObject) throws StorageException {
        TId newId = internalStorage.create(newObject);
        keysList.add(newId);
        return newId;
    }

    @Override
    public TObj read(TId id) throws StorageException {
        return internalStorage.read(id);
    }

    @Override
    public void delete(TId id) throws StorageException {
        // Removes the id from the list before the inner delete, so the id is gone from the list
        // even when that delete throws.
        keysList.remove(id);
        internalStorage.delete(id);
    }

    @Override
    public void update(TId id, TObj newObject) throws StorageException {
        internalStorage.update(id, newObject);
    }

    @Override
    public Collection<TId> getAllIds() {
        return new ArrayList<>(keysList);
    }

    /**
     * An out-of-range index throws from List.get; a failed read is logged and returns null.
     */
    public TObj getStorableAt(int index) {
        TId id = keysList.get(index);
        TObj storable = null;
        try {
            storable = internalStorage.read(id);
        } catch (StorageException e) {
            e.printStackTrace();
        }
        return storable;
    }

    public int getSize() {
        return keysList.size();
    }

    @Override
    public void setComparator(Comparator<TObj> comparator) {
        this.comparator = comparator;
    }

    @Override
    public void sort() {
        // Reads every object to compare it; ids that fail to read keep their order after all
        // sorted ones. With ids [a, b, c], b unreadable and c before a, the result is [c, a, b].
        Collection<TId> ids = getAllIds();
        List<TObj> allStorables = new ArrayList<>();
        List<TId> unreadIds = new ArrayList<>();
        for (TId id : ids) {
            try {
                allStorables.add(internalStorage.read(id));
            } catch (StorageException e) {
                e.printStackTrace();
                unreadIds.add(id);
            }
        }
        // A null comparator makes Collections.sort use natural ordering, which needs TObj to be
        // Comparable.
        Collections.sort(allStorables, comparator);

        keysList.clear();
        for (TObj storable : allStorables) {
            // The new order comes from each object's own getId, so it relies on read returning
            // objects whose id matches their key.
            keysList.add(storable.getId());
        }
        keysList.addAll(unreadIds);
    }
}
