/*
 * Keeps config values fetched from a web server in its inherited map, persists them as a
 * StoredWebConfig and feeds the server's own settings back into WebConfigSettings. Construction
 * starts a background read of the stored config, and storedConfigRead lets callers wait for it.
 * fetch asks the server only after the refresh interval has passed; it then merges, saves and
 * reapplies the settings. It holds the storage lock while doing so, so it does not interleave with
 * the initial read.
 */
package app.config;

import app.notes.batch.SyncStorage;
import app.storage.file.FolderStorage;
import app.storage.file.FolderStorageConfig;

import logging.Logger2;

import net.HttpClient;
import net.HttpResponse2;

import android.content.Context;
import android.text.TextUtils;

import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.storage.StorageException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

public class WebConfigSource extends LocalConfigSource {
    private final SyncStorage storage;
    private final ConfigFetcher fetcher;
    private final WebConfigSettings settings;
    private final long cacheVersion = 1;
    private final Logger2 logger;
    private long lastFetchTime;
    private String clientId = "";
    private final Completable storedConfigRead;

    public WebConfigSource(HttpClient prefs, WebConfigSettings settings, Map values, SyncStorage storage, Logger2 logger) {
        // Copied into a ConcurrentHashMap because the background read, fetch and the getters use
        // it from different threads.
        super(new ConcurrentHashMap(values));
        this.settings = settings;
        this.storage = storage;
        this.logger = logger;
        // Created before loadStoredConfig so that setClientId, which calls fetcher.refresh, always
        // finds it.
        this.fetcher = new ConfigFetcher(prefs, settings);
        this.storedConfigRead = loadStoredConfig();
    }

    /// Storage used to keep config items
    public static SyncStorage createStorage(Context context) {
        return new FolderStorage("var", FolderStorageConfig.forContextWithSerializer(context, StoredWebConfig.jsonConverter()));
    }

    private boolean isExpired() {
        // Example: a last fetch one hour ago gives 3600 seconds, under the default 43200, so it is
        // not expired; a lastFetchTime of 0 counts as expired.
        long secondsSinceLastFetch = (System.currentTimeMillis() - lastFetchTime) / 1000;
        return secondsSinceLastFetch > settings.getRefreshInterval();
    }

    /// Loads config from cache; the Completable returned completes once it is read (or failed)
    private Completable loadStoredConfig() {
        // cache() makes the read run only once, however many callers subscribe.
        Completable read = Completable.fromAction(() -> {
            synchronized (storage) {
                // With no stored file, a new random client id is made and lastFetchTime stays 0,
                // so the first fetch goes to the server.
                if (storage.listIds().contains(StoredWebConfig.FILE_NAME)) {
                    StoredWebConfig stored = StoredWebConfig.class.cast(storage.get(StoredWebConfig.FILE_NAME));
                    this.lastFetchTime = stored.getLastUpdated();
                    values.putAll(stored.getSettings());
                    setClientId(stored.getRemoteConfigId());
                    // Reapplies server settings and test values from the stored map, so that the
                    // URLs and query match the cached config before any fetch.
                    pushSettings();
                } else {
                    setClientId(UUID.randomUUID().toString());
                }
            }
        })
        .subscribeOn(Schedulers.io())
        .cache();
        // Starts the read at once on an io thread and logs any failure.
        read.subscribe(() -> {}, error -> {
            logger.log("[WeApCo] loadConfig, " + error);
        });
        // Waiters complete even when the read failed, so a missing or corrupt file does not block
        // them.
        return read.onErrorComplete();
    }

    /// Saves config to cache
    private void saveConfig() throws StorageException {
        // The fetch time is set before the snapshot is built so that it is saved together with the
        // new values.
        this.lastFetchTime = System.currentTimeMillis();
        if (TextUtils.isEmpty(clientId)) {
            setClientId(UUID.randomUUID().toString());
        }
        StoredWebConfig stored = new StoredWebConfig(this);
        // add creates the entry the first time; later saves overwrite it under the same id.
        if (!storage.listIds().contains(StoredWebConfig.FILE_NAME)) {
            storage.add(stored);
        } else {
            storage.put(stored.getId(), stored);
        }
    }

    private void pushSettings() {
        if (settings != null) {
            try {
                AppConfigParam key = AppConfigParam.ATO_APP_CONF_SETTINGS;
                if (hasParam(key)) {
                    JSONObject json = getJson(key);
                    settings.applyServerConfig(json);
                }
                Map params = settings.getExtras();
                // Test values are read from the current map and added to the extras, replacing
                // entries with the same keys.
                params.putAll(WebConfigSettings.collectTestValues(values));
                settings.setExtras(params);
                if (this.fetcher != null) {
                    fetcher.refresh(this.settings);
                }
            }
            catch (JSONException e) {
                logger.log("[WeApCo] updateSettings, " + e);
            }
        }
    }

    @Override
    public Maybe fetch() {
        final Maybe success = Maybe.just(true);
        final Maybe fail = Maybe.just(false);
        if (!isExpired()) {
            // Not expired: no request is made and the source reports false.
            return fail;
        }
        // The timeout is read when fetch is called, so a server-set "to" applies from the next
        // fetch onward.
        return fetcher.fetch()
        .subscribeOn(Schedulers.io())
        .timeout(settings.getTimeout(), TimeUnit.SECONDS)
        .flatMapMaybe(result -> {
            HttpResponse2 response = (HttpResponse2) result;
            if (response.code == 200) {
                Map params = ConfigFetcher.parseConfig(response.body);
                synchronized (storage) {
                    // New values are merged over old ones, and keys missing from the response keep
                    // their previous values.
                    values.putAll(params);
                    saveConfig();
                    pushSettings();
                }
                return success;
            }
            // A reply other than 200 is logged and reported as false without saving.
            logger.log("[WeApCo] updateConfig, " + response);
            return fail;
        })
        .onErrorResumeNext(throwable -> {
            if (throwable instanceof TimeoutException) {
                // A timeout counts as false; any other error, including a storage or JSON failure,
                // reaches the subscriber.
                return fail;
            } else {
                return Maybe.error((Throwable) throwable);
            }
        });
    }

    public String getClientId() {
        return clientId;
    }

    /** Completes once the stored config is read at the start. */
    public Completable storedConfigRead() {
        return storedConfigRead;
    }

    public Long getLastFetchTime() {
        return lastFetchTime;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
        if (!TextUtils.isEmpty(clientId) && settings != null) {
            Map extras = settings.getExtras();
            // The client id is sent as "cid" in the query of every later request.
            extras.put("cid", clientId);
            settings.setExtras(extras);
            fetcher.refresh(settings);
        }
    }
}
