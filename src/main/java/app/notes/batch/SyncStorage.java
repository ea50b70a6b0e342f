/*
 * Blocking store keyed by arbitrary objects; only deleteById, put and add declare
 * StorageException.
 */
package app.notes.batch;

import com.quanedex.notepat.storage.StorageException;

import java.util.Collection;

public interface SyncStorage {
    Collection listIds();

    void deleteById(Object id) throws StorageException;

    Object get(Object id);

    void put(Object id, Object value) throws StorageException;

    Object add(Object object) throws StorageException;
}
