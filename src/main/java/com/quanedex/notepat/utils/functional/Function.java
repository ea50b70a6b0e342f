/*
 * Single-method mapping from one input value to a result.
 */
package com.quanedex.notepat.utils.functional;

public interface Function<T, U>
{
    U apply(T t);
}
