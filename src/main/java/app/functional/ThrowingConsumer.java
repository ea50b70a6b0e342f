/*
 * One-argument callback that may throw InterruptedException, usable as a lambda.
 */
package app.functional;

public interface ThrowingConsumer {
    void accept(Object p1) throws InterruptedException;
}
