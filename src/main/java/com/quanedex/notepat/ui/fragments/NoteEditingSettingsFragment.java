/*
 * Backs the note-editing preference screen. A listener on the default SharedPreferences reruns
 * refreshAllPrefs on every preference change. Each refresh enables or disables the capitalization
 * and autocorrect entries from PrefUtils flags, reconciles the line-numbering list with the
 * on-screen numbering flag, and wires the text-size entry to a FontSizeDialog whose result is
 * saved. The listener is unregistered in both onDestroyView and onDestroy.
 */
package com.quanedex.notepat.ui.fragments;

import app.dialogs.FontSizeDialog;
import logging.Logger2;
import app.core.AppComponents;
import app.support.AppUtils.PrefUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.quanedex.notepat.R;
import com.quanedex.notepat.ui.views.CustomizableNoteView;

public class NoteEditingSettingsFragment extends PreferenceFragmentCompat {

    private Logger2 logger;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_note_editing, rootKey);
        // The listener keeps the activity it was created with and uses it as the context for later
        // refreshes.
        this.prefsListener = createPrefsListener(getActivity());
        SharedPreferences noteInListPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        noteInListPrefs.registerOnSharedPreferenceChangeListener(this.prefsListener);
        refreshAllPrefs(getContext());
    }

    private SharedPreferences.OnSharedPreferenceChangeListener createPrefsListener(final Context context) {
        return (prefs, key) -> {
            // Changes can arrive after the fragment is detached but before the listener is
            // removed; isAdded skips them, because findPreference and getString need an attached
            // fragment.
            if (isAdded() && (context != null)) {
                refreshAllPrefs(context);
            }
        };
    }

    private void refreshAllPrefs(Context context) {
        updateAutoCorrectPref(context);
        updateCapitalizationPref(context);
        updateLineNumberingPref(context);
        updateTextSizePref(context);
    }

    private void updateTextSizePref(Context context) {
        Preference pref = findPreference(getString(R.string.pref_text_size_key));
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored size is shown only once the key exists; until then the summary from the XML
        // stays, and 18 is used as the fallback value elsewhere.
        if (sharedPrefs.contains(getString(R.string.pref_text_size_key))) {
            pref.setSummary(String.valueOf(sharedPrefs.getInt(getString(R.string.pref_text_size_key), 18)));
        }
        final NoteEditingSettingsFragment fragment = this;
        pref.setOnPreferenceClickListener((p) -> {
            String key = fragment.getString(R.string.pref_text_size_key);
            // The dialog is shown through the child fragment manager, where the "txtSize" result
            // listener below is registered.
            FontSizeDialog.newInstance(sharedPrefs.getInt(key, 18), 18).show(fragment.getChildFragmentManager(), null);
            return true;
        });
        // Registered again on every refresh. setFragmentResultListener replaces the previous
        // listener for the same key, so only one stays active.
        getChildFragmentManager().setFragmentResultListener("txtSize", this, (requestKey, result) -> {
            // -1 marks a result bundle without a size, which leaves the summary and the stored
            // value unchanged.
            int newSize = result.getInt("txtSize", -1);
            if (newSize != -1) {
                pref.setSummary(String.valueOf(newSize));
                // This write notifies prefsListener, which reruns refreshAllPrefs and reads the
                // new size back into the summary.
                sharedPrefs.edit().putInt(fragment.getString(R.string.pref_text_size_key), newSize).apply();
                if (logger != null) {
                    logger.log("[NoEdSeFr] upDeTeSi, " + newSize);
                }
            }
        });
    }

    private void updateCapitalizationPref(Context context) {
        // The capitalization entry is enabled unless PrefUtils reports capitalization as disabled.
        boolean enabled = !PrefUtils.isCapitalizationDisabled(context);
        setPreferenceEnabled(context.getString(R.string.pref_key_capitalization), enabled);
    }

    private void updateAutoCorrectPref(Context context) {
        boolean enabled = PrefUtils.isFocusTextEnabled(context);
        setPreferenceEnabled(context.getString(R.string.pref_key_autocorrect), enabled);
    }

    /**
     * The list stores the LineNumbering ordinal as a string. For example, the value "2" selects
     * values()[2], so reordering that enum changes the meaning of saved values.
     */
    private void updateLineNumberingPref(Context context) {
        ListPreference numberingPref = (ListPreference) findPreference(getString(R.string.settings_key_line_numbering_type));
        boolean numbersEnabled = PrefUtils.getPrefBoolean(context,
                getString(R.string.settings_key_line_numbering_onscreen),
                false);
        if (numberingPref != null) {
            CustomizableNoteView.LineNumbering numbering = CustomizableNoteView.LineNumbering
                    .values()[Integer.parseInt(numberingPref.getValue())];
            // On-screen numbering is on while the list says DO_NOT_SHOW, so the list is moved to
            // COUNT_ON_SCREEN. setValueIndex persists the value, which notifies the change
            // listener.
            if (numbersEnabled && numbering.equals(CustomizableNoteView.LineNumbering.DO_NOT_SHOW)) {
                // state of contradiction - override number display preference parameters
                numberingPref.setValueIndex(CustomizableNoteView.LineNumbering.COUNT_ON_SCREEN.ordinal());
            }
            // Uses the value read before any override. Every mode other than COUNT_ON_SCREEN
            // clears the on-screen numbering flag.
            if (!numbering.equals(CustomizableNoteView.LineNumbering.COUNT_ON_SCREEN)) {
                PrefUtils.putPrefBoolean(context,
                        getString(R.string.settings_key_line_numbering_onscreen),
                        false);
            }
        }
    }

    /**
     * Looks the key up on the preference screen and does nothing if the key is not on it.
     */
    private void setPreferenceEnabled(String preferenceKey, boolean enabled) {
        Preference preference = getPreferenceScreen().findPreference(preferenceKey);
        if (preference != null) {
            preference.setEnabled(enabled);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The logger is used only by the text-size result listener, which checks it for null.
        AppComponents appComponents = AppComponents.getInstance(requireContext());
        logger = appComponents.getDataCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences noteInListPrefs = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        // Also done in onDestroyView; removing a listener that is no longer registered has no
        // effect on SharedPreferences.
        noteInListPrefs.unregisterOnSharedPreferenceChangeListener(this.prefsListener);
        getChildFragmentManager().clearFragmentResultListener("txtSize");
    }

    /**
     * Unregisters the change listener once the view is gone, so refreshes stop touching
     * preferences of a destroyed screen.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (prefsListener != null && getActivity() != null) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
    }
}
