/*
 * Gives an object an id that storages assign and look it up by.
 */
package com.quanedex.notepat.storage;

public interface Storable<TId> {
    TId getId();
    void setId(TId newId);
}
