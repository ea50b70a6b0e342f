/*
 * Persistable snapshot of a web config source: its parameter map, its last fetch time in
 * milliseconds and its client id. It is stored as JSON of the form {"lstUpd": long, "cfg": object,
 * "cfgId": string}. The storage id is the file name, which defaults to FILE_NAME, so each save
 * replaces the same entry. jsonConverter reads back what toJson writes and uses defaults for
 * missing fields.
 */
package app.config;

import app.storage.JsonStorable;
import app.storage.ValueSupplier;

import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;

import app.json.JsonConverter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoredWebConfig implements JsonStorable, ValueSupplier<StoredWebConfig> {
    public static final String FILE_NAME = "web_conf.json";   //[json] config params, typically fetched from a web server
    private String fileName = FILE_NAME;
    /**
     * Held by reference: getSettings and setSettings do not copy, so only copy() and the source
     * constructor produce a separate map.
     */
    private Map settings = new HashMap();
    private long lastUpdated;
    private String remoteConfigId = "";

    public StoredWebConfig() {

    }

    public StoredWebConfig(WebConfigSource source) {
        // Copies the source's current map so that later fetches do not change the snapshot being
        // saved.
        setSettings(new HashMap<>(source.values));
        setRemoteConfigId(source.getClientId());
        // Unboxes the Long returned by getLastFetchTime.
        setLastUpdated(source.getLastFetchTime());
    }

    /// converter that prepares StoredWebConfig instances from json input
    public static JsonConverter<StoredWebConfig> jsonConverter() {
        return json -> {
            // A null input gives a config with default fields. lstUpd defaults to 0, which
            // WebConfigSource treats as expired.
            JSONObject jo = JSONObject.class.cast(json);
            StoredWebConfig result = new StoredWebConfig();
            if (jo != null) {
                try {
                    result.setLastUpdated(jo.optLong("lstUpd",0));
                    JSONObject cfg = jo.optJSONObject("cfg");
                    if (cfg != null) {
                        result.setSettings(AppConfigParam.fromJson(cfg));
                    }
                    result.setRemoteConfigId(jo.optString("cfgId", ""));
                }
                catch (JSONException e) {
                    // Parse errors in the cfg object are rethrown as StorageException, so storage
                    // callers see a single error type.
                    throw new StorageException(StorageExceptionType.JsonException, e);
                }
            }
            return result;
        };
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("lstUpd", getLastUpdated());
        // AppConfigParam.toJson is the counterpart of the fromJson call in the converter.
        jo.put("cfg", AppConfigParam.toJson(getSettings()));
        jo.put("cfgId", getRemoteConfigId());
        return jo;
    }

    @Override
    public void setId(Object id) {
        // The id must be a String; any other type throws ClassCastException.
        this.setFileName(String.class.cast(id));
    }

    @Override
    public StoredWebConfig copy() {
        StoredWebConfig result = new StoredWebConfig();
        // Copies the map itself but not the values inside it.
        result.setSettings(new HashMap(this.getSettings()));
        result.setLastUpdated(this.getLastUpdated());
        result.setFileName(this.getId());
        result.setRemoteConfigId(this.getRemoteConfigId());
        return result;
    }

    public Map getSettings() {
        return settings;
    }

    public String getRemoteConfigId() {
        return remoteConfigId;
    }

    @Override
    public String getId() {
        return this.fileName;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setSettings(Map settings) {
        this.settings = settings;
    }

    public void setRemoteConfigId(String remoteConfigId) {
        this.remoteConfigId = remoteConfigId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
