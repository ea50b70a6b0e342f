/*
 * Reads config from the Firebase Remote Config singleton, mapping each AppConfigParam to its
 * string key. The constructor registers defaults from an XML resource and applies fetch settings.
 * fetch wraps fetchAndActivate in a Maybe, so once it succeeds the getters see the activated
 * values. The getters rely on the library's own type conversions and defaults.
 */
package app.config;

import com.quanedex.notepat.settings.AppConfigParam;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Maybe;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigSource implements ConfigSource {
    private final FirebaseRemoteConfig remoteConfig;

    public RemoteConfigSource(int defaultsResId) {
        this.remoteConfig = FirebaseRemoteConfig.getInstance();
        // Defaults are loaded asynchronously by the library.
        remoteConfig.setDefaultsAsync(defaultsResId);
        setDeveloperMode(false);
    }

    @Override
    public Map getAll() {
        Map result = new HashMap<>();
        Map<String, FirebaseRemoteConfigValue> remoteConfigAll = this.remoteConfig.getAll();
        // Only remote keys that match an AppConfigParam are returned, each as a string; other keys
        // are dropped.
        Map<String, AppConfigParam> knownParams = AppConfigParam.mapByKey();
        for (String key : remoteConfigAll.keySet()) {
            if (knownParams.containsKey(key)) {
                AppConfigParam param = knownParams.get(key);
                FirebaseRemoteConfigValue value = remoteConfigAll.get(key);
                if (param != null && value != null) {
                    result.put(param, value.asString());
                }
            }
        }
        return result;
    }

    @Override
    public boolean hasParam(AppConfigParam key) {
        // A key counts as present when it has a default or a fetched value, and only the static
        // fallback counts as missing. A key listed in the XML defaults therefore makes the
        // composite stop at this source.
        return remoteConfig.getValue(key.getKey()).getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC;
    }

    @Override
    public String getString(AppConfigParam key) {
        return remoteConfig.getString(key.getKey());
    }

    @Override
    public boolean hasFlag(AppConfigParam key, int flag) {
        return (flag & remoteConfig.getLong(key.getKey())) > 0;
    }

    @Override
    public JSONObject getJson(AppConfigParam key) throws JSONException {
        return new JSONObject(this.getString(key));
    }

    @Override
    public boolean getBoolean(AppConfigParam key) {
        return remoteConfig.getBoolean(key.getKey());
    }

    @Override
    public Maybe fetch() {
        return Maybe.create(emitter ->
            this.remoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // The library reports true when newly fetched values were activated.
                    emitter.onSuccess((Boolean) task.getResult());
                } else {
                    Exception error = task.getException();
                    if (error != null) {
                        emitter.onError(error);
                    }
                    else {
                        // A failed task without an exception completes empty, so in the
                        // composite's reduce this source adds nothing.
                        emitter.onComplete();
                    }
                }
            })
        );
    }

    @Override
    public long getLong(AppConfigParam key) {
        return remoteConfig.getLong(key.getKey());
    }

    public void setDeveloperMode(boolean developerMode) {
        // Developer mode allows a fetch every 60 seconds; otherwise the library's default minimum
        // fetch interval applies.
        FirebaseRemoteConfigSettings configSettings = developerMode ? new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(60L)
                .build() :
                new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettingsAsync(configSettings);
    }
}
