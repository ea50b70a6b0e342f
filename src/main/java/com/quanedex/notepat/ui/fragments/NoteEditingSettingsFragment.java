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

import com.quanedex.notepat.ui.views.CustomizableNoteView;

public class NoteEditingSettingsFragment extends PreferenceFragmentCompat {

    private Logger2 logger;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    @Override
    public void p2(Bundle savedInstanceState, String rootKey) {
        x2(2132017158, rootKey);
        this.prefsListener = createPrefsListener(w());
        SharedPreferences noteInListPrefs = PreferenceManager.b(w());
        noteInListPrefs.registerOnSharedPreferenceChangeListener(this.prefsListener);
        // Runs once at start, so dependent prefs are consistent before any change arrives.
        refreshAllPrefs(D());
    }

    private SharedPreferences.OnSharedPreferenceChangeListener createPrefsListener(final Context context) {
        // Any change refreshes all dependent prefs, not only the one for the changed key.
        return (prefs, key) -> {
            if (s0() && (context != null)) {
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
        Preference pref = e(g0(2131820918));
        SharedPreferences sharedPrefs = PreferenceManager.b(context);
        // The summary shows the stored size only when one exists. Reads fall back to 18.
        if (sharedPrefs.contains(g0(2131820918))) {
            pref.A0(String.valueOf(sharedPrefs.getInt(g0(2131820918), 18)));
        }
        final NoteEditingSettingsFragment fragment = this;
        pref.y0((p) -> {
            String key = fragment.g0(2131820918);
            FontSizeDialog.newInstance(sharedPrefs.getInt(key, 18), 18).x2(fragment.C(), null);
            return true;
        });
        C().n1("txtSize", this, (requestKey, result) -> {
            // -1 marks a result without a size, and that result is ignored.
            int newSize = result.getInt("txtSize", -1);
            if (newSize != -1) {
                pref.A0(String.valueOf(newSize));
                sharedPrefs.edit().putInt(fragment.g0(2131820918), newSize).apply();
                if (logger != null) {
                    logger.log("[NoEdSeFr] upDeTeSi, " + newSize);
                }
            }
        });
    }

    private void updateCapitalizationPref(Context context) {
        // Capitalization stays enabled only while option three is off.
        boolean enabled = !PrefUtils.isOptionThreeEnabled(context);
        setPreferenceEnabled(context.getString(2131820904), enabled);
    }

    private void updateAutoCorrectPref(Context context) {
        // Autocorrect stays enabled only while option five is on.
        boolean enabled = PrefUtils.isOptionFiveEnabled(context);
        setPreferenceEnabled(context.getString(2131820914), enabled);
    }

    private void updateLineNumberingPref(Context context) {
        ListPreference numberingPref = (ListPreference) e(g0(2131820934));
        boolean numbersEnabled = PrefUtils.getPrefBoolean(context,
                g0(2131820978),
                false);
        if (numberingPref != null) {
            CustomizableNoteView.LineNumbering numbering = CustomizableNoteView.LineNumbering
                    .values()[Integer.parseInt(numberingPref.T0())];
            if (numbersEnabled && numbering.equals(CustomizableNoteView.LineNumbering.DO_NOT_SHOW)) {
                // state of contradiction - override number display preference parameters
                numberingPref.W0(CustomizableNoteView.LineNumbering.COUNT_ON_SCREEN.ordinal());
            }
            // Uses the numbering read above. Anything other than COUNT_ON_SCREEN clears the
            // boolean flag.
            if (!numbering.equals(CustomizableNoteView.LineNumbering.COUNT_ON_SCREEN)) {
                PrefUtils.putPrefBoolean(context,
                        g0(2131820978),
                        false);
            }
        }
    }

    private void setPreferenceEnabled(String preferenceKey, boolean enabled) {
        Preference preference = l2().L0(preferenceKey);
        // Keys with no matching preference are ignored.
        if (preference != null) {
            preference.q0(enabled);
        }
    }

    @Override
    public void K0(Bundle savedInstanceState) {
        super.K0(savedInstanceState);
        AppComponents appComponents = AppComponents.getInstance(M1());
        logger = appComponents.getDataCache();
    }

    @Override
    public void P0() {
        super.P0();
        SharedPreferences noteInListPrefs = PreferenceManager
                .b(D());
        noteInListPrefs.unregisterOnSharedPreferenceChangeListener(this.prefsListener);
        C().w("txtSize");
    }

    @Override
    public void S0() {
        super.S0();
        if (prefsListener != null && w() != null) {
            PreferenceManager.b(w()).unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
    }
}
