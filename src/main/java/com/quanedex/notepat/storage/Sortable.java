/*
 * Lets a collection be given an ordering and reorder itself by it.
 */
package com.quanedex.notepat.storage;

import java.util.Comparator;

public interface Sortable<T> {
    void setComparator(Comparator<T> comparator);
    void sort();
}
