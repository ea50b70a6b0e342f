package app.config;

import android.content.Context;

import app.core.AppComponents;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quanedex.notepat.settings.AppConfigParam;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Sets config values as a fetched remote config would deliver them: into the app's config cache,
 * which every getter reads first (until the next fetch).
 */
public final class TestConfig {
    private TestConfig() {
    }

    @SuppressWarnings("unchecked")
    public static void set(Context context, AppConfigParam key, Object value) {
        CompositeConfigSource config = (CompositeConfigSource) AppComponents.getInstance(context).getAdConfig();
        config.memory.values.put(key, value);
        // the remote config keeps it too, so a later fetch (which empties the cache) reads it again
        try {
            Field defaults = FirebaseRemoteConfig.class.getDeclaredField("defaults");
            defaults.setAccessible(true);
            ((Map<String, String>) defaults.get(FirebaseRemoteConfig.getInstance())).put(key.getKey(), String.valueOf(value));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
