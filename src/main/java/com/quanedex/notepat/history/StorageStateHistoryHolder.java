/*
 * Keeps a bounded undo history of states in a RandomAccessStorage, where the code treats position
 * 0 as the oldest state and the last position as the newest. Every change is followed by sort() so
 * that positional reads see the updated order. Adding at capacity evicts the oldest entry first,
 * and reverting deletes the newest. Storage errors never propagate: they go to the
 * LoggingExceptionHandler, and the operation stops where it failed.
 */
package com.quanedex.notepat.history;

import androidx.annotation.Nullable;

import com.quanedex.notepat.storage.Copyable;
import com.quanedex.notepat.storage.RandomAccessStorage;
import com.quanedex.notepat.storage.Storable;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.ui.LoggingExceptionHandler;

public class StorageStateHistoryHolder<T extends Storable<String> & Copyable<T>>
        implements StateHistoryHolder<T> {

    static final int DEFAULT_CAPACITY = 64;

    private RandomAccessStorage<String, T> randomAccessStorage;

    private int capacity;
    private LoggingExceptionHandler loggingExceptionHandler;

    public StorageStateHistoryHolder(RandomAccessStorage<String, T> randomAccessStorage,
                                     LoggingExceptionHandler loggingExceptionHandler) {
        this(randomAccessStorage, DEFAULT_CAPACITY, loggingExceptionHandler);
    }

    /**
     * The capacity is taken as given. With a capacity of zero and an empty storage, copyAndUpdate
     * stores nothing, since neither of its branches applies.
     */
    public StorageStateHistoryHolder(RandomAccessStorage<String, T> randomAccessStorage,
                                     int capacity,
                                     LoggingExceptionHandler loggingExceptionHandler) {
        this.randomAccessStorage = randomAccessStorage;
        this.loggingExceptionHandler = loggingExceptionHandler;
        this.capacity = capacity;
    }

    @Override
    public void clear() {
        // Each id is deleted on its own; a failed delete is logged and the loop moves on, so clear
        // can leave some entries behind.
        for (String id : randomAccessStorage.getAllIds()) {
            try {
                randomAccessStorage.delete(id);
            } catch (StorageException ex) {
                loggingExceptionHandler.handleStorageException(ex);
            }
        }

        randomAccessStorage.sort();
    }

    // add copy of a state to the history chain - or overwrite the oldest state
    // in the storage
    @Override
    public void copyAndUpdate(@Nullable T state) {
        if (state == null) {
            return;
        }

        // Size is read before the copy is added. With capacity 64, at size 63 the copy is simply
        // added, giving size 64; at size 64, index 0 is deleted and the copy added, keeping size
        // at 64.
        boolean capacityNotReached = getSize() < getCapacity();

        T copy = state.copy();

        if (capacityNotReached) {
            try {
                randomAccessStorage.create(copy);
                randomAccessStorage.sort();
            } catch (StorageException ex) {
                loggingExceptionHandler.handleStorageException(ex);
            }

            // remove first entry and then add a new state to storage
        } else if (randomAccessStorage.getSize() > 0) {
            // Only reached when the storage holds entries, so index 0 exists.
            T oldest = randomAccessStorage.getStorableAt(0);

            try {
                // Deleting before creating keeps the size from passing capacity. If the delete
                // fails, the create in the same try block is skipped and the new state is not
                // stored.
                randomAccessStorage.delete(oldest.getId());
                randomAccessStorage.create(copy);
                randomAccessStorage.sort();
            } catch (StorageException e) {
                loggingExceptionHandler.handleStorageException(e);
            }
        }
    }

    @Override
    public void revertToPrevious() {
        if (getSize() > 0) {
            // Removes the entry that getStateCopy would return, so the state before it becomes the
            // current one.
            T cachedImageToDelete = randomAccessStorage.getStorableAt(getSize() - 1);

            // virtually remove last element from the stack
            try {
                randomAccessStorage.delete(cachedImageToDelete.getId());
                randomAccessStorage.sort();
            } catch (StorageException e) {
                loggingExceptionHandler.handleStorageException(e);
            }
        }
    }

    /**
     * Returns the entry at the last index, or null when the storage is empty.
     */
    @Nullable
    @Override
    public T getStateCopy() {
        // return last modification added to the storage
        return getSize() > 0 ? randomAccessStorage.getStorableAt(getSize() - 1) : null;
    }

    @Override
    public boolean isEmpty() {
        return randomAccessStorage.getSize() == 0;
    }

    @Override
    public int getSize() {
        return randomAccessStorage.getSize();
    }

    @Override
    public int getCapacity() {
        return capacity;
    }
}
