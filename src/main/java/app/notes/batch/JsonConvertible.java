/*
 * Declares one conversion of the implementing object to a JSONObject.
 */
package app.notes.batch;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonConvertible {
    JSONObject toJson() throws JSONException;
}
