/*
 * Stores and applies the user's analytics opt-in. setEnabled gets a Logger2 from AppComponents and
 * hands it to applyEnabled, which saves the flag to the default SharedPreferences, logs it and
 * turns Firebase Analytics collection on or off to match. isEnabled reads the same preference key.
 */
package app.analytics;

import app.core.AppComponents;
import app.support.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.quanedex.notepat.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import logging.Logger2;

public abstract class AnalyticsHelper {

    public static void setEnabled(Context context, boolean enabled) {
        Logger2 logger = AppComponents.getInstance(context).getDataCache();
        applyEnabled(context, enabled, logger);
    }

    public static void applyEnabled(Context context, boolean enabled, Logger2 logger) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The preference is written before Firebase is touched, so isEnabled reports the new value
        // even if the Firebase calls fail.
        AppUtils.saveBoolean(prefs, context.getString(R.string.preference_key_analytics), enabled);

        logger.log("[AnTr]enAnCo=" + enabled);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    public static boolean isEnabled(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String preference = context.getString(R.string.preference_key_analytics);
        // A missing key is written as true, so analytics counts as on until the user turns it off.
        if (!AppUtils.hasPreference(prefs, preference)) {
            AppUtils.saveBoolean(prefs, preference, true);
        }
        return AppUtils.getBooleanPref(prefs, preference, true);
    }


}
