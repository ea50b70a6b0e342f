/*
 * Supplies an event's parameters through get, which the log messages here cast to Map.
 */
package app.analytics;

import app.storage.ValueSupplier;

public interface ParamSource extends ValueSupplier {
    @Override
    Object get();
}
