package com.quanedex.notepat.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.TwoStatePreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.core.AppComponents;
import logging.Logger2;
import app.support.AppUtils;

import com.quanedex.notepat.R;
import com.quanedex.notepat.ui.Themes;
import com.quanedex.notepat.ui.activities.SettingsActivity;
import com.quanedex.notepat.ui.widgets.TextNoteWidget;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Main settings screen. onCreatePreferences inflates the preferences, gets the logger, registers a
 * shared-preferences listener, and syncs the analytics opt-in checkbox with the stored value. Each
 * change of a preference refreshes that checkbox, and a change of the theme key also reapplies the
 * theme in SettingsActivity, requests a widget update and records the chosen theme in Firebase
 * Analytics and the log. onDestroy unregisters the same listener instance.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private Logger2 logger;

    private SharedPreferences.OnSharedPreferenceChangeListener createPreferenceListener(Context context) {
        return (sharedPreferences, key) -> {
            // Runs for every changed key, before the theme check.
            refreshPreferences(context);
            // The context is the activity captured when the listener was created, so a null one
            // skips only the theme handling.
            if (context != null && context.getString(R.string.prefKeyTheme).equals(key)) {
                // The cast requires the host to be a SettingsActivity.
                SettingsActivity activity = (SettingsActivity) requireActivity();
                activity.applyTheme();
                TextNoteWidget.requestWidgetUpdate(activity);
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(requireContext());
                // The saved theme is read back after the change, so its key reflects the new
                // choice.
                Themes.AppTheme appTheme = Themes.getSavedTheme(requireContext());

                Bundle bundle = new Bundle();
                bundle.putString("theme_key", appTheme.getKey());
                analytics.logEvent("chng_theme", bundle);
                logger.log("[SeFr] chTmh " + appTheme.getKey());
            }
        };
    }

    private void setPreferenceChecked(String key, boolean checked) {
        // When the key has no preference on the screen, nothing is changed.
        TwoStatePreference preference = getPreferenceScreen().findPreference(key);
        if (preference != null) {
            preference.setChecked(checked);
        }
    }

    private void updateAnalyticsPreference(Context context) {
        boolean optIn = AppUtils.PrefUtils.isAnalyticsOptIn(context);
        setPreferenceChecked(context.getString(R.string.pref_key_analytics_opt_in), optIn);
    }

    private void refreshPreferences(Context context) {
        updateAnalyticsPreference(context);
    }

    @Override
    public void onDestroy() {
        // Unregisters the exact instance stored by onCreatePreferences.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onDestroy();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        logger = AppComponents.getInstance(requireContext()).getDataCache();
        // Kept in a field so that exact instance can be unregistered in onDestroy.
        preferenceListener = createPreferenceListener(getActivity());
        PreferenceManager.getDefaultSharedPreferences(requireActivity()).registerOnSharedPreferenceChangeListener(preferenceListener);
        // The listener reacts only to later changes, so the opt-in checkbox is synced once here at
        // startup.
        refreshPreferences(getContext());
    }
}
