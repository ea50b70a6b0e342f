/*
 * Two-argument callback that may throw IOException, ClassNotFoundException or JSONException.
 */
package app.functional;

import java.io.IOException;

import org.json.JSONException;

public interface ThrowingBiConsumer {
    public void accept(Object p1, Object p2) throws IOException, ClassNotFoundException, JSONException;
}
