/*
 * Keyed accessor that is also a unary function and exposes a Handle of matching shape.
 */
package app.contract;

import functions.UnaryFunction;

public interface Lookup extends Accessor, UnaryFunction {

    interface Handle extends BaseHandle, UnaryFunction {
    }

    Object get(Object key);

    Handle getHandle();
}
