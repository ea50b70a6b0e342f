package com.quanedex.notepat.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.core.AppComponents;
import app.logging.Logger2;
import app.support.AppUtils;

import com.quanedex.notepat.ui.Themes;
import com.quanedex.notepat.ui.activities.SettingsActivity;
import com.quanedex.notepat.ui.widgets.TextNoteWidget;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * General settings screen. It keeps the analytics checkbox in sync with the stored opt-in and
 * reacts to theme changes.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private Logger2 logger;

    /**
     * Any shared-preference change refreshes the analytics checkbox. Only the theme key also
     * reapplies the theme, updates widgets and logs an analytics event. The cast assumes the host
     * is SettingsActivity.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener createPreferenceListener(Context context) {
        return (sharedPreferences, key) -> {
            refreshPreferences(context);
            // The theme handling runs only with a context and a matching key.
            if (context != null && context.getString(2131820883).equals(key)) {
                SettingsActivity activity = (SettingsActivity) L1();
                activity.applyTheme();
                TextNoteWidget.requestWidgetUpdate(activity);
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(M1());
                Themes.AppTheme appTheme = Themes.getSavedTheme(M1());

                Bundle bundle = new Bundle();
                bundle.putString("theme_key", appTheme.getKey());
                analytics.logEvent("chng_theme", bundle);
                logger.log("[SeFr] chTmh " + appTheme.getKey());
            }
        };
    }

    private void setPreferenceChecked(String key, boolean checked) {
        Preference preference = l2().L0(key);
        if (preference != null) {
            preference.q0(checked);
        }
    }

    private void updateAnalyticsPreference(Context context) {
        boolean optIn = AppUtils.PrefUtils.isOptionOneEnabled(context);
        setPreferenceChecked(context.getString(2131820923), optIn);
    }

    private void refreshPreferences(Context context) {
        updateAnalyticsPreference(context);
    }

    /**
     * Unregisters the same listener instance added in onCreatePreferences, so no callbacks reach
     * this fragment afterwards.
     */
    @Override
    public void P0() {
        PreferenceManager.getDefaultSharedPreferences(M1()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.P0();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(2132017161, rootKey);
        logger = AppComponents.getInstance(M1()).getDataCache();
        // Kept in a field so that exact instance can be unregistered in P0.
        preferenceListener = createPreferenceListener(w());
        PreferenceManager.getDefaultSharedPreferences(L1()).registerOnSharedPreferenceChangeListener(preferenceListener);
        refreshPreferences(D());
    }
}
