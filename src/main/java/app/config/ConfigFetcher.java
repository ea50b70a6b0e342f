/*
 * Requests the web config from one of the configured URLs, sending the query string built by
 * WebConfigSettings, and parses the JSON reply into a map keyed by AppConfigParam. URLs and query
 * are copied from the settings rather than read live, so refresh must be called after every
 * settings change.
 */
package app.config;

import android.text.TextUtils;

import com.quanedex.notepat.settings.AppConfigParam;

import net.HttpClient;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import io.reactivex.Single;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class ConfigFetcher {
    private final HttpClient httpClient;
    private URL[] urls;
    private String queryParams;

    public ConfigFetcher(HttpClient httpClient, WebConfigSettings settings) {
        this.httpClient = httpClient;
        refresh(settings);
    }
    
    /// Parses config params from json
    @SneakyThrows
    public static Map parseConfig(String s) {
        // Null or empty input gives an empty map; invalid JSON is rethrown unchecked through
        // SneakyThrows.
        Map results = new HashMap();
        if (!TextUtils.isEmpty(s)) {
            results = AppConfigParam.fromJson(new JSONObject(s));
        }
        return results;
    }

    /// Fetches config from a web server
    public Single fetch() {
        return httpClient.request(pickUrl(), queryParams);
    }

    /// Picks a random url
    public URL pickUrl() {
        Random random = new Random();
        int id = 0;
        try {
            // nextInt fails on an empty array, and that failure is reported as
            // IllegalStateException. With two URLs, id is 0 or 1.
            id = random.nextInt(urls.length);
            if (id < 0 || id >= urls.length) { //just to be sure
                id = 0;
            }
        }
        catch (Exception e) {
            throw new IllegalStateException("No config URLs configured", e);
        }
        return urls[id];
    }

    void refresh(WebConfigSettings settings) {
        this.urls = settings.getUrls();
        this.queryParams = settings.getQueryParams();
    }
}
