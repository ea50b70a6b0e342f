/*
 * Single-method source that produces a value from no input.
 */
package com.quanedex.notepat.utils.functional;

public interface Supplier<T>
{
    T get();
}
