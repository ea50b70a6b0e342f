/*
 * A single-method test on an arbitrary object, usable as a lambda target.
 */
package app.functional;

public interface ObjectFilter {
    boolean test(Object p0);
}
