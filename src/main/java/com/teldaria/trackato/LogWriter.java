/*
 * Destination for log messages. Implementations report success or failure through the callback.
 */
package com.teldaria.trackato;

interface LogWriter {
    void save(String msg, Consumer<Boolean> callback);
}
