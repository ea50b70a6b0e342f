/*
 * Two-argument function returning an Object; it may throw IOException or ClassNotFoundException.
 */
package app.functional;

import java.io.IOException;

public interface ThrowingBiFunction {
    Object apply(Object p1, Object p2) throws IOException, ClassNotFoundException;
}
