/*
 * One-argument function that may throw IOException, ClassNotFoundException or JSONException.
 */
package app.functional;

import java.io.IOException;

import org.json.JSONException;

public interface ThrowingFunction {
    Object apply(Object p1) throws IOException, ClassNotFoundException, JSONException;
}
