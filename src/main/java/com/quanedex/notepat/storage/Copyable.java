/*
 * Lets a type produce a copy of itself of the same type.
 */
package com.quanedex.notepat.storage;

public interface Copyable<T> {
    T copy();
}
