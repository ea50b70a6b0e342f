/*
 * Builds a ConsentForm from the ad config source. The two interstitial intervals come from the
 * ADS_CONFIG JSON, and the summary text comes from a string resource.
 */
package consent;

import android.content.Context;

import app.core.AppComponents;
import app.config.ConfigSource;

import com.quanedex.notepat.R;
import com.quanedex.notepat.settings.AppConfigParam;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

/**
 * Builds the ad presentation settings. The intervals come from the ADS_CONFIG JSON
 * ({"intrMinMs": .., "intrSesMs": ..}); a missing value or config uses the default.
 */
public class ConsentFormFactory {
    static final long DEFAULT_MIN_INTERVAL_MS = TimeUnit.MINUTES.toMillis(5);
    static final long DEFAULT_SESSION_INTERVAL_MS = TimeUnit.MINUTES.toMillis(1);

    public static ConsentForm create(Context context) {
        ConfigSource config = AppComponents.getInstance(context).getAdConfig();
        JSONObject adsConfig = null;
        try {
            adsConfig = config.getJson(AppConfigParam.ADS_CONFIG);
        } catch (Exception e) {
            // A failing lookup is only logged; the form is still built, with default intervals.
            AppComponents.getInstance(context).getDataCache().log("[CoFoFa] cr, " + e);
        }
        if (adsConfig == null) {
            // An empty object makes both optLong calls return their defaults, 300000 ms and 60000
            // ms.
            adsConfig = new JSONObject();
        }
        // The session interval is stored as the config's maxIntervalMs.
        IntervalConfig intervals = new IntervalConfig(
                adsConfig.optLong("intrMinMs", DEFAULT_MIN_INTERVAL_MS),
                adsConfig.optLong("intrSesMs", DEFAULT_SESSION_INTERVAL_MS));
        ConsentForm.Summary summary = new ConsentForm.Summary(context.getText(R.string.ad_banner_summary));
        return new ConsentForm(summary, intervals);
    }
}
