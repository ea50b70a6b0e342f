/*
 * Defines id-keyed create, read, update and delete of stored objects, with create returning the id
 * it assigned.
 */
package com.quanedex.notepat.storage;

import java.util.Collection;

public interface Storage<TId, TObj> {
    TId create(TObj newObject) throws StorageException;
    TObj read(TId id) throws StorageException;
    void delete(TId id) throws StorageException;
    void update(TId id, TObj newObject) throws StorageException;
    Collection<TId> getAllIds();
}
