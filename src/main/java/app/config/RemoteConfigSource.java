package app.config;

import Y1.g_2;
import Y1.h_2;

import com.quanedex.notepat.settings.AppConfigParam;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over FirebaseRemoteConfig; the constructor loads defaults from the given resource id.
 */
public class RemoteConfigSource implements ConfigSource {
    private final FirebaseRemoteConfig remoteConfig;

    public RemoteConfigSource(int defaultsResId) {
        this.remoteConfig = FirebaseRemoteConfig.l();
        remoteConfig.t(defaultsResId);
        setDeveloperMode(false);
    }

    @Override
    public Map getAll() {
        Map result = new HashMap<>();
        // Keys with no matching AppConfigParam are dropped.
        Map<String, h_2> remoteConfigAll = this.remoteConfig.j();
        Map<String, AppConfigParam> knownParams = AppConfigParam.mapByKey();
        for (String key : remoteConfigAll.keySet()) {
            if (knownParams.containsKey(key)) {
                AppConfigParam param = knownParams.get(key);
                h_2 value = remoteConfigAll.get(key);
                if (param != null && value != null) {
                    result.put(param, value.b());
                }
            }
        }
        return result;
    }

    @Override
    public boolean hasParam(AppConfigParam key) {
        // A zero result is treated as "not present", so the composite falls through to the next
        // source.
        return remoteConfig.p(key.getKey()).a() != 0;
    }

    @Override
    public String getString(AppConfigParam key) {
        return remoteConfig.o(key.getKey());
    }

    @Override
    public boolean hasFlag(AppConfigParam key, int flag) {
        // Example: flag 4 and value 6 give 4 & 6 = 4, which is > 0, so true.
        return (flag & remoteConfig.n(key.getKey())) > 0;
    }

    @Override
    public JSONObject getJson(AppConfigParam key) throws JSONException {
        // Throws JSONException when the stored string is not a JSON object.
        return new JSONObject(this.getString(key));
    }

    @Override
    public boolean getBoolean(AppConfigParam key) {
        return remoteConfig.k(key.getKey());
    }

    @Override
    public p2.i_2 fetch() {
        return p2.i_2.c(emitter ->
            this.remoteConfig.i().b(task -> {
                if (task.o()) {
                    emitter.b((Boolean) task.l());
                } else {
                    Exception error = task.k();
                    if (error != null) {
                        emitter.onError(error);
                    }
                    else {
                        emitter.a();
                    }
                }
            })
        );
    }

    @Override
    public long getLong(AppConfigParam key) {
        return remoteConfig.n(key.getKey());
    }

    public void setDeveloperMode(boolean developerMode) {
        // Only the developer-mode builder receives 60L; otherwise builder defaults apply.
        g_2 configSettings = developerMode ? new g_2.b_2()
                .d(60L)
                .c() :
                new g_2.b_2().c();
        remoteConfig.s(configSettings);
    }
}
