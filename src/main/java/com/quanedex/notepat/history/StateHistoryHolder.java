package com.quanedex.notepat.history;

import androidx.annotation.Nullable;

import com.quanedex.notepat.storage.Copyable;

/**
 * Ordered state history with a fixed capacity. getStateCopy() yields the newest state, or null
 * when empty.
 */
interface StateHistoryHolder<T extends Copyable<T>> {
    void clear();

    void copyAndUpdate(@Nullable T state);

    void revertToPrevious();

    // state here is copy to assure isolation and retain encapsulation
    @Nullable
    T getStateCopy();

    boolean isEmpty();

    int getSize();

    int getCapacity();
}
