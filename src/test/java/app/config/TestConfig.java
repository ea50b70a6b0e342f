package app.config;

import android.content.Context;

import app.core.AppComponents;

import com.quanedex.notepat.settings.AppConfigParam;

/**
 * Sets config values as a fetched remote config would deliver them: into the app's config cache,
 * which every getter reads first (until the next fetch).
 */
public final class TestConfig {
    private TestConfig() {
    }

    public static void set(Context context, AppConfigParam key, Object value) {
        CompositeConfigSource config = (CompositeConfigSource) AppComponents.getInstance(context).getAdConfig();
        config.memory.values.put(key, value);
    }
}
