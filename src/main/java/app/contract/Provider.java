/*
 * Accessor that is also a nullary function, yielding its value from get().
 */
package app.contract;

import functions.NullaryFunction;

public interface Provider extends Accessor, NullaryFunction {

    Object get();
}
