/*
 * Lets subclasses define a mutable list by supplying elementCount and removeAt; the final size and
 * remove(int) delegate to them, and the Kotlin marker makes Kotlin treat it as a mutable list.
 */
package app.listbase;

import kotlin.jvm.internal.markers.KMutableList;

import java.util.AbstractList;
import java.util.List;

public abstract class IndexedObjectList extends AbstractList implements List, KMutableList {
    protected IndexedObjectList() {
    }

    @Override // java.util.List
    public final Object remove(int i) {
        return removeAt(i);
    }

    public abstract int elementCount();

    public abstract Object removeAt(int i);

    @Override // java.util.AbstractCollection, java.util.Collection
    public final int size() {
        return elementCount();
    }
}
