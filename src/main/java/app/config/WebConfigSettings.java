/*
 * Holds the connection settings of the web config source: the server URLs, the request timeout and
 * refresh interval in seconds, and extra key-value pairs sent as the query string. The constructor
 * seeds one URL from the "notepat.config.url" system property or a built-in default, and fills the
 * extras with device details. applyServerConfig later overrides fields from server JSON. Every
 * change to the extras goes through setExtras, which rebuilds the query string.
 */
package app.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quanedex.notepat.settings.AppConfigParam;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebConfigSettings {
    private URL[] urls = new URL[0];
    /**
     * Seconds; WebConfigSource.fetch uses it as the request timeout.
     */
    private long timeout = 8;
    /**
     * 12 hours, that is 43200 seconds between fetches.
     */
    private long refreshInterval = TimeUnit.HOURS.toSeconds(12);
    private String queryParams = "";
    private Map extras = new HashMap();

    public WebConfigSettings(Context context) throws MalformedURLException {
        List<URL> tmp = new ArrayList<>();
        tmp.add(new URL(System.getProperty("notepat.config.url", "https://notes.example/notepad/kokonfig")));
        urls = tmp.toArray(new URL[0]);
        setExtras(collectDeviceInfo(context));
    }

    /// Returns device info
    public static Map collectDeviceInfo(Context context) {
        Map result = new HashMap();
        // Any exception, such as a missing package or telephony service, stops collection and
        // returns the entries gathered so far.
        try {
            PackageManager manager = context.getPackageManager();
            String actualPkg = context.getApplicationContext().getPackageName();
            PackageInfo info = manager.getPackageInfo(actualPkg, 0);
            result.put("ins", String.valueOf(info.firstInstallTime));
            result.put("pkg", actualPkg);
            // The locale is taken in its toString form, for example "en_US".
            result.put("lo", context.getResources().getConfiguration().locale.toString());
            result.put("cc", ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso());
            result.put("vn", info.versionName);
            result.put("vc", String.valueOf(info.versionCode));
            result.put("pkg", info.packageName);
            result.put("osv", Build.VERSION.RELEASE);
            result.put("dm", Build.MODEL);
            result.put("db", Build.BRAND);
            result.put("dp", Build.PRODUCT);
        }
        catch (Exception e) {
        }
        return result;
    }

    /// Collects some test values of settings
    public static Map collectTestValues(Map source) {
        // Copies only those of the three listed params that the source map holds, converted with
        // String.valueOf, so a stored null becomes "null".
        Map result = new HashMap();
        try {
            /// Here are result values
            /// tv1 = test value 1
            /// tv2 = test value 2
            /// ad = enable ads

            AppConfigParam testValue1 = AppConfigParam.TEST_VALUE1;
            if (source.containsKey(testValue1)) {
                result.put("tv1", String.valueOf(source.get(testValue1)));
            }
            AppConfigParam testValue2 = AppConfigParam.TEST_VALUE2;
            if (source.containsKey(testValue2)) {
                result.put("tv2", String.valueOf(source.get(testValue2)));
            }
            AppConfigParam enableAds = AppConfigParam.ENABLE_ADS;
            if (source.containsKey(enableAds)) {
                result.put("ad", String.valueOf(source.get(enableAds)));
            }
        }
        catch (Exception e) {
        }
        return result;
    }

    public URL[] getUrls() {
        return urls;
    }

    public long getRefreshInterval() {
        return refreshInterval;
    }

    public Map getExtras() {
        // Returns a copy, so changes only take effect once the map is passed back to setExtras,
        // which also rebuilds the query.
        return new HashMap(extras);
    }

    public String getQueryParams() {
        return queryParams;
    }

    public long getTimeout() {
        return timeout;
    }

    public void applyServerConfig(JSONObject jo) {
        // A null object changes nothing.
        if (jo != null) {
            if (jo.has("us")) { // Urls
                JSONArray map = jo.optJSONArray("us");
                if (map != null) {
                    List<URL> urls = new ArrayList<>();
                    for (int i = 0; i < map.length(); i++) {
                        String url = map.optString(i);
                        // Empty entries and malformed URLs are skipped.
                        if (!TextUtils.isEmpty(url)) {
                            try {
                                urls.add(new URL(url));
                            }
                            catch (MalformedURLException e) {
                                //malformed url is skipped
                            }
                        }
                        this.urls = urls.toArray(new URL[0]);
                    }
                }
            } else { //add default fallback
                // Without a "us" key the list is reset to the single default URL, which drops URLs
                // set by earlier server configs.
                try {
                    this.urls = new URL[] {
                        new URL(System.getProperty("notepat.config.url", "https://notes.example/notepad/kokonfig"))
                    };
                }
                catch (MalformedURLException e) {
                }
            }
            if (jo.has("mui")) { // Minimum update interval [s]
                // Seconds. A value that is not an int becomes 0, which makes every later fetch
                // call count as expired.
                this.refreshInterval = jo.optInt("mui", 0);
            }
            if (jo.has("to")) {  // Request timeout [s]
                // Seconds; a non-numeric value falls back to 8.
                this.timeout = jo.optLong("to", 8);
            }
        }
    }

    public WebConfigSettings setExtras(Map extras) {
        this.extras = extras;
        List<String> tmp = new ArrayList();
        for (Object i : extras.entrySet()) {
            // Each entry becomes key=value, and the pairs are joined with '&' as given. For
            // example {vc=3, osv=14} gives "vc=3&osv=14" or the reverse, since HashMap order is
            // not fixed. Keys and values must be Strings, or a ClassCastException is thrown.
            tmp.add((String) ((Map.Entry) i).getKey() + "=" + (String) ((Map.Entry) i).getValue());
        }
        queryParams = TextUtils.join("&", tmp);
        return this;
    }
}
