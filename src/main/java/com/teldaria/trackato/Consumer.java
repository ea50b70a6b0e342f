/*
 * Single-method callback that receives one value, used here to report whether a send succeeded.
 */
package com.teldaria.trackato;

public interface Consumer<T> {
    void accept(T t);
}
