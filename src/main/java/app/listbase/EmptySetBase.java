/*
 * Exposes Kotlin's shared empty-set singleton as a raw java.util.Set.
 */
package app.listbase;

import java.util.Set;

import kotlin.collections.EmptySet;

abstract class EmptySetBase {

    public static Set emptySet() {
        return EmptySet.INSTANCE;
    }
}
