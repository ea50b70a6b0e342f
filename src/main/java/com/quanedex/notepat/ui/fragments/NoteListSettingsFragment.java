/*
 * Shows the note-list preference screen and removes the checklist FAB option unless the remote
 * config value CHECKLIST_FAB equals the ordinal of one of the two ENABLE_OPTION_BUTTON modes.
 */
package com.quanedex.notepat.ui.fragments;

import app.config.ConfigSource;
import app.core.AppComponents;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.quanedex.notepat.R;
import com.quanedex.notepat.settings.AppConfigParam;

public class NoteListSettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_note_list, rootKey);
        refreshPreferences();
    }

    private void refreshPreferences() {
        // The config is read only while the fragment is attached to an activity.
        if (getActivity() != null) {
            ConfigSource adConfig = AppComponents.getInstance(getContext()).getAdConfig();
            hideChecklistFabPreference(adConfig);
        }
    }

    private void hideChecklistFabPreference(ConfigSource adConfig) {
        // The long config value is narrowed to an int and compared with enum ordinals, so the
        // config values depend on the declaration order of ChecklistFab.
        int fabConfig = (int) adConfig.getLong(AppConfigParam.CHECKLIST_FAB);
        if (fabConfig != ChecklistFragment.ChecklistFab.ENABLE_OPTION_BUTTON_ENABLED_BY_DEFAULT.ordinal()
                && fabConfig != ChecklistFragment.ChecklistFab.ENABLE_OPTION_BUTTON_DISABLED_BY_DEFAULT.ordinal()) {
            Preference fabOptionPref = getPreferenceScreen().findPreference(getString(R.string.pref_key_checklist_fab));
            if (fabOptionPref != null) {
                // Removal applies only to a preference that sits directly on the root screen.
                getPreferenceScreen().removePreference(fabOptionPref);
            }
        }
    }
}
