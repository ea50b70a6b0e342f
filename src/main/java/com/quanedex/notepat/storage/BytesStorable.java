/*
 * Holds one serializable object with an id and turns itself into bytes by Java serialization.
 */
package com.quanedex.notepat.storage;

import java.io.Serializable;

public class BytesStorable<TId, TObj extends Serializable> extends AbstractStorable<TId> implements StorableAsBytes<TId>, Serializable {
    private TObj storedObject;

    public BytesStorable(TObj storedObject) {
        this.storedObject = storedObject;
    }

    public TObj getStoredObject() {
        return storedObject;
    }

    public void setStoredObject(TObj storedObject) {
        this.storedObject = storedObject;
    }

    @Override
    public byte[] toBytes() throws StorageException {
        // Serializes this wrapper rather than the stored object alone, so deserializing yields the
        // wrapper type back.
        return Storables.serializableToBytes(this);
    }
}
