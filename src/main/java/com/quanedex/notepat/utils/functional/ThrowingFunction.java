/*
 * Single-method mapping whose apply may throw the checked exception type E.
 */
package com.quanedex.notepat.utils.functional;

public interface ThrowingFunction<T, U, E extends Throwable>
{
    U apply(T t) throws E;
}
