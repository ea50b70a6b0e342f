/*
 * Single-method callback that takes one value and returns nothing.
 */
package com.quanedex.notepat.utils.functional;

public interface Consumer<T> {
    void accept(T t);
}
