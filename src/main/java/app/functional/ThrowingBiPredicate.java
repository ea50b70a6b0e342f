/*
 * Two-argument boolean test that may throw InterruptedException, usable as a lambda.
 */
package app.functional;

public interface ThrowingBiPredicate {
    boolean test(Object p1, Object p2) throws InterruptedException;
}
