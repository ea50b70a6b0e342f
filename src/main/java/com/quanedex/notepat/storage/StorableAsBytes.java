/*
 * A storable that can turn itself into bytes for writing to a file.
 */
package com.quanedex.notepat.storage;

public interface StorableAsBytes<TId> extends Storable<TId> {
    byte[] toBytes() throws StorageException;
}
