package com.quanedex.notepat.utils.functional;

/**
 * Functional interface designed for usage with lambdas.
 */
public interface BiFunction<T, U, V>
{
    /**
     * Takes two arguments, possibly of different types, and returns one result.
     */
    V apply(T t, U u);
}
