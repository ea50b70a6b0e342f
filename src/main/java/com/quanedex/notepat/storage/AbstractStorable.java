package com.quanedex.notepat.storage;

/**
 * A storable that keeps its id in a field.
 */
public abstract class AbstractStorable<TId> implements Storable<TId> {
    private TId id;

    @Override
    public TId getId() {
        return id;
    }

    @Override
    public void setId(TId newId) {
        id = newId;
    }
}
