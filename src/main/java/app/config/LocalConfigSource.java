/*
 * Serves config values from a caller-supplied map and converts stored objects through their string
 * form. The map is held, not copied, so the caller and subclasses share it.
 */
package app.config;

import com.quanedex.notepat.settings.AppConfigParam;

import io.reactivex.Maybe;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalConfigSource implements ConfigSource {
    protected final Map values;

    public LocalConfigSource(Map values) {
        this.values = values;
    }

    private Object getOrDefault(AppConfigParam key, Object def) {
        Object result = values.get(key);
        // A key mapped to null returns null rather than the default; containsKey is only checked
        // when get gives null.
        if (result == null && !values.containsKey(key)) {
            return def;
        }
        return result;
    }

    @Override
    public Map getAll() {
        return new HashMap(values);
    }

    @Override
    public boolean hasParam(AppConfigParam key) {
        return values.containsKey(key);
    }

    @Override
    public String getString(AppConfigParam key) {
        Object result = getOrDefault(key, "");
        // A missing key gives ""; any stored object gives its toString, so Long 7 gives "7".
        return String.valueOf(result);
    }

    @Override
    public boolean hasFlag(AppConfigParam key, int flag) {
        // True when the mask of flag and the value is positive.
        return (flag & getLong(key)) > 0;
    }

    @Override
    public JSONObject getJson(AppConfigParam key) throws JSONException {
        return new JSONObject(getString(key));
    }

    @Override
    public boolean getBoolean(AppConfigParam key) {
        return Boolean.parseBoolean(getOrDefault(key, false).toString());
    }

    @Override
    public Maybe fetch() {
        // Nothing to fetch, so the result is always true.
        return Maybe.just(true);
    }

    @Override
    public long getLong(AppConfigParam key) {
        return Long.parseLong(getOrDefault(key, 0L).toString());
    }
}
