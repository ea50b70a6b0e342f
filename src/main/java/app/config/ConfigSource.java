/*
 * Read and refresh contract shared by the local, Firebase, web and composite sources, all keyed by
 * AppConfigParam.
 */
package app.config;

import com.quanedex.notepat.settings.AppConfigParam;

import io.reactivex.Maybe;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface ConfigSource {
    Map getAll();
    boolean hasParam(AppConfigParam key);
    String getString(AppConfigParam key);
    boolean hasFlag(AppConfigParam key, int flag);
    JSONObject getJson(AppConfigParam key) throws JSONException;
    boolean getBoolean(AppConfigParam key);
    Maybe fetch();
    long getLong(AppConfigParam key);
}
