/*
 * Combines several config sources into one and answers each read from the first source in its
 * array that has the key, caching every answer in an in-memory map. The source list is built once
 * in the constructor from a string of one-letter codes saved in shared preferences under "tp": 'f'
 * is Firebase Remote Config, 'i' is an in-memory map and 'w' is the web source. When nothing is
 * saved the order is "f". fetch refreshes every source and clears the cache around it. It then
 * saves any new code string found in the ATO_APP_CONF_SETTINGS JSON, which only a newly
 * constructed instance uses, because the array is final.
 */
package app.config;

import logging.Logger2;

import app.notes.batch.SyncStorage;

import net.HttpClient;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.quanedex.notepat.R;
import com.quanedex.notepat.settings.AppConfigParam;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Completable;
import io.reactivex.Maybe;

import org.json.JSONException;
import org.json.JSONObject;

public class CompositeConfigSource implements ConfigSource {
    /**
     * Default source order: Firebase alone.
     */
    final static String FIREBASE_CODE = String.valueOf('f');

    /**
     * Read-through cache shared by all getters. Its values map is also the lock that keeps each
     * fetch-and-store step whole, and fetch clears it so stale answers are not served.
     */
    final LocalConfigSource memory = new LocalConfigSource(new ConcurrentHashMap<>());
    private final SharedPreferences prefs;
    private final ConfigSource[] sources;
    private final Logger2 logger;
    /**
     * The code string last read or saved; applySourceOrder compares against it so prefs are only
     * written when the server sends a different order.
     */
    private String sourceOrder;

    public CompositeConfigSource(Context context, HttpClient httpClient, Logger2 logger) throws MalformedURLException {
        sourceOrder = FIREBASE_CODE;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A saved order overrides the default; for example "wf" gives a web source first, then
        // Firebase.
        sourceOrder = prefs.getString("tp", sourceOrder);
        sources = createSources(sourceOrder, context, httpClient, logger);
        this.logger = logger;
    }

    /**
     * @param type e.g 'f' or 'w'
     * @return  new instance of ConfigSource, null if type was not recognized
     * @throws MalformedURLException
     */
    static ConfigSource createSource(char type, Context context, HttpClient httpClient, Logger2 logger) throws MalformedURLException {
        // An unrecognised code falls through to null, which createSources drops.
        switch (type) {
            case 'f':
                RemoteConfigSource remoteConfigSource;
                try {
                    // FirebaseRemoteConfig.getInstance throws IllegalStateException while the
                    // default FirebaseApp is not initialised, so the app is initialised and
                    // construction is retried once; a second failure propagates.
                    remoteConfigSource = new RemoteConfigSource(R.xml.remote_config_defaults);
                }
                catch (IllegalStateException e) {
                    FirebaseApp.initializeApp(context);
                    remoteConfigSource = new RemoteConfigSource(R.xml.remote_config_defaults);
                }
                return remoteConfigSource;

            case 'i':
                return new LocalConfigSource(new HashMap<>());

            case 'w':
                // Each 'w' code builds its own storage, settings and fetcher, and its stored
                // config starts loading in the background as soon as it is constructed.
                SyncStorage storage = WebConfigSource.createStorage(context);
                WebConfigSettings settings = new WebConfigSettings(context);
                return new WebConfigSource(httpClient, settings, new HashMap<>(), storage, logger);
        }
        return null;
    }

    /**
     *
     * @param tp a char sequence that represents types of sources
     * @param context context
     * @param httpClient http client
     * @param logger logger
     * @return an array of ConfigSources
     * @throws MalformedURLException
     */
    public static ConfigSource[] createSources(String tp, Context context, HttpClient httpClient, Logger2 logger) throws MalformedURLException {
        List<ConfigSource> result = new ArrayList<>();
        // An empty or null order yields an empty array, so every getter returns its default.
        // Example: "wfx" gives [web, Firebase], and 'x' is dropped.
        if (!TextUtils.isEmpty(tp)) {
            for (char i : tp.toCharArray()) {
                ConfigSource source = createSource(i, context, httpClient, logger);
                if (source != null) {
                    result.add(source);
                }
            }
        }
        return result.toArray(new ConfigSource[0]);
    }

    /**
     * Reads the server settings through getString, so it sees the freshly fetched value and caches
     * it. A missing or empty "tp" leaves the order unchanged, and a parse failure is only logged.
     */
    private void applySourceOrder() {
        try {
            String settings = getString(AppConfigParam.ATO_APP_CONF_SETTINGS);
            if (TextUtils.isEmpty(settings)) {
                return;
            }
            JSONObject jo = new JSONObject(settings);
            String tp = jo.optString("tp","");
            if (!TextUtils.isEmpty(tp) && !TextUtils.equals(tp, sourceOrder)) {
                sourceOrder = tp;
                // The prefs write is asynchronous, and only the next constructed instance builds
                // its sources from the new order.
                prefs.edit().putString("tp", sourceOrder).apply();
            }
        }
        catch (JSONException e) {
            logger.log("[CoApCo] updConf, " + e);
        }
    }

    @Override
    public Map getAll() {
        Map result = new HashMap<>();
        ConfigSource[] sources = getSources();
        // Runs from last to first so earlier, higher-priority sources overwrite later ones. With
        // order "wf", Firebase values go in first and web values replace them on shared keys. The
        // cache is not consulted.
        for (int i = sources.length - 1; i >= 0; i--) {
            result.putAll(sources[i].getAll());
        }
        return result;
    }

    @Override
    public boolean hasParam(AppConfigParam key) {
        boolean result = false;
        for (ConfigSource source : getSources()) {
            // Short-circuits: once one source reports the key, later sources are not asked.
            result = result || source.hasParam(key);
        }
        return result;
    }

    @Override
    public String getString(AppConfigParam key) {
        String result = "";
        // A cached value is served even if another getter cached it under a different type; for
        // example a Long cached by getLong comes back here as its decimal string.
        if (memory.hasParam(key)) {
            return memory.getString(key);
        }
        for (ConfigSource source : getSources()) {
            if (source.hasParam(key)) {
                // Locks the cache map so that reading from the source and storing the result
                // happen as one step with respect to clearMemory.
                synchronized (memory.values) {
                    result = source.getString(key);
                    memory.values.put(key, result);
                    break; //source with the highest priority has been found, stop
                }
            }
        }
        // Empty string when no source has the key. A miss is not cached, so every later call asks
        // all sources again.
        return result;
    }

    @Override
    public boolean hasFlag(AppConfigParam key, int flag) {
        if (memory.hasParam(key)) {
            return memory.hasFlag(key, flag);
        }
        for (ConfigSource source : getSources()) {
            if (source.hasParam(key)) {
                synchronized (memory.values) {
                    // The whole long is cached so later checks of other bits hit the cache. For
                    // example, value 5 with flag 4 gives 5&4=4, which is true, and with flag 2
                    // gives 0, which is false.
                    long i = source.getLong(key);
                    memory.values.put(key, i);
                    return memory.hasFlag(key, flag);
                }
            }
        }
        return false;
    }

    @Override
    public JSONObject getJson(AppConfigParam key) throws JSONException {
        // An empty JSON object is returned when no source has the key.
        JSONObject result = new JSONObject();
        if (memory.hasParam(key)) {
            // The cached JSONObject is re-parsed from its string form, so each caller gets a new
            // object.
            return memory.getJson(key);
        }
        for (ConfigSource source : getSources()) {
            if (source.hasParam(key)) {
                synchronized (memory.values) {
                    result = source.getJson(key);
                    memory.values.put(key, result);
                    break; //source with the highest priority has been found, stop
                }
            }
        }
        return result;
    }

    @Override
    public boolean getBoolean(AppConfigParam key) {
        if (memory.hasParam(key)) {
            return memory.getBoolean(key);
        }
        for (ConfigSource source : getSources()) {
            if (source.hasParam(key)) {
                synchronized (memory.values) {
                    boolean result = source.getBoolean(key);
                    memory.values.put(key, result);
                    return result;
                }
            }
        }
        return false;
    }

    @Override
    public Maybe fetch() {
        // A web source that is not yet expired contributes false, which makes the combined result
        // false. With no sources the merged stream is empty, so the result completes empty and the
        // order is not re-read.
        List<Maybe<Boolean>> taskList = new ArrayList<>();
        for (ConfigSource source : getSources()) {
            taskList.add(source.fetch());
        }
        // Clears the cache first and again once the sources finish, so values cached during the
        // fetch are dropped and reads after it resolve again; the combined
        // result is true only if every source reports true, and the source order is re-read from
        // the new settings.
        return Completable.fromAction(this::clearMemory)
            .andThen(Maybe.merge(taskList))
            .doOnTerminate(this::clearMemory)
            .reduce((v0, v1) -> (Boolean) v0 && (Boolean) v1)
            .doOnSuccess(v -> applySourceOrder());
    }

    @Override
    public long getLong(AppConfigParam key) {
        if (memory.hasParam(key)) {
            return memory.getLong(key);
        }
        for (ConfigSource source : getSources()) {
            if (source.hasParam(key)) {
                synchronized (memory.values) {
                    long result = source.getLong(key);
                    memory.values.put(key, result);
                    return result;
                }
            }
        }
        // 0 when no source has the key.
        return 0;
    }

    /**
     * Returns the id of the last web source in the array, or null when there is none.
     */
    public String getClientId() {
        String result = null;
        for (ConfigSource source : this.sources) {
            if (source instanceof WebConfigSource) {
                result = ((WebConfigSource) source).getClientId();
            }
        }
        return result;
    }

    /**
     * Completes once every web source has read its stored config.
     */
    public Completable storedConfigRead() {
        List<Completable> reads = new ArrayList<>();
        for (ConfigSource source : this.sources) {
            if (source instanceof WebConfigSource) {
                reads.add(((WebConfigSource) source).storedConfigRead());
            }
        }
        // With no web sources the merged Completable completes at once.
        return Completable.merge(reads);
    }

    public ConfigSource[] getSources() {
        return sources;
    }

    private void clearMemory() {
        synchronized (memory.values) {
            memory.values.clear();
        }
    }
}
