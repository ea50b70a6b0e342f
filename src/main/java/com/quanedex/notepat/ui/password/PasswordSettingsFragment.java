/*
 * Preference screen for the password kept in AppLockPrefs. onCreatePreferences creates the store,
 * inflates password_settings and wires two click actions through bindClickAction. One action opens
 * PasswordDialogs; from its callback, it seeds the password preference and refreshes. The other
 * shows an ExtraPreferenceFragment whose callback clears the password. After each change,
 * refreshPreferences enables or disables four dependent preferences from hasPassword(), so
 * passwordStore must be assigned before any refresh runs.
 */
package com.quanedex.notepat.ui.password;

import app.core.AppComponents;
import logging.Logger2;
import app.password.PasswordDialogs;
import app.security.AppLockPrefs;
import app.support.AppUtils;

import com.quanedex.notepat.R;
import com.quanedex.notepat.ui.fragments.ExtraPreferenceFragment;
import com.quanedex.notepat.utils.functional.Consumer;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

// Handles UI for setting and removing a password
public class PasswordSettingsFragment
extends PreferenceFragmentCompat
{
    // used as preference value so it says its enabled if created for the first time
    public static boolean promptEnabled = true;

    /**
     * Created in onCreatePreferences; the refresh methods use it without a null check, so they may
     * only run after that.
     */
    private AppLockPrefs passwordStore;

    /**
     * Taken from AppComponents.getDataCache() in onCreate, which runs before onCreatePreferences;
     * only the remove callback writes to it.
     */
    private Logger2 logger;


    /**
     * Writes promptEnabled under the password key only when default SharedPreferences has no entry
     * for it, so an existing choice is kept; any exception ends the method without being rethrown.
     */
    private void savePasswordIfAbsent(Context context)
    {
        try
        {
            if (!PreferenceManager.getDefaultSharedPreferences(requireContext()).contains(context.getString(R.string.settings_key_password)))
            {
                AppUtils.PrefUtils.putPrefBoolean(context, context.getString(R.string.settings_key_password), promptEnabled);
            }
        }
        catch (Exception e) { }
    }


    /**
     * Attaches clickAction to the preference whose key is the given string resource, and does
     * nothing if the screen has no such preference. The listener returns false, leaving the click
     * unhandled, when the fragment has no context; otherwise it passes the context to the action.
     */
    private void bindClickAction(@StringRes int id, Consumer clickAction)
    {
        Preference pref = findPreference(getString(id));
        if (pref != null)
        {
            pref.setOnPreferenceClickListener(preference ->
            {
                Context context = getContext();
                if (context != null)
                {
                    clickAction.accept(context);
                    return true;
                }
                else
                {
                    return false;
                }
            });
        }
    }

    private void showRemoveDialog(Context context)
    {
        PasswordSettingsFragment settingsFragment = this;

        new ExtraPreferenceFragment(() ->
        {
            // The callback can run later than the click, so it acts only while the fragment still
            // has an activity that is not destroyed; the Toast uses that activity as its context.
            if (settingsFragment.getActivity() != null && !settingsFragment.getActivity().isDestroyed())
            {
                if (settingsFragment.passwordStore != null)
                {
                    // Passing null to setPassword is how the password is removed;
                    // refreshPreferences then re-reads hasPassword() to update the dependent
                    // entries.
                    settingsFragment.passwordStore.setPassword(null);
                    Toast.makeText(settingsFragment.getActivity(), R.string.message_password_removed, Toast.LENGTH_SHORT).show();
                    settingsFragment.logger.log("[PaSeFr] pwd rm");

                    settingsFragment.refreshPreferences();
                }
            }
        }).show(getParentFragmentManager(), null);
    }


    private void refreshPasswordPreference()
    {
        Preference preference = findPreference(getString(R.string.settings_key_password));
        if (preference != null)
        {
            preference.setEnabled(passwordStore.hasPassword());
        }
    }

    /**
     * Applies the hasPassword() rule to each of four keys; each preference is looked up by key and
     * skipped when absent, and none reads another's state, so the order of these calls does not
     * matter.
     */
    private void refreshPreferences()
    {
        refreshFirstPreference();
        refreshThirdPreference();
        refreshSecondPreference();
        refreshPasswordPreference();
    }

    private void refreshFirstPreference()
    {
        Preference preference = findPreference(getString(R.string.settings_key_password_prompt_presence));
        if (preference != null)
        {
            preference.setEnabled(passwordStore.hasPassword());
        }
    }

    private void refreshSecondPreference()
    {
        Preference preference = findPreference(getString(R.string.settings_key_password_change));
        if (preference != null)
        {
            preference.setEnabled(passwordStore.hasPassword());
        }
    }

    private void refreshThirdPreference()
    {
        Preference preference = findPreference(getString(R.string.settings_key_password_prompt_types));
        if (preference != null)
        {
            preference.setEnabled(passwordStore.hasPassword());
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // onCreate runs while the fragment is attached, so getContext() is non-null here.
        AppComponents components = AppComponents.getInstance(getContext());
        this.logger = components.getDataCache();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        Context context = getContext();
        // Must exist before the click actions fire and before the final refresh, which all read
        // it.
        passwordStore = new AppLockPrefs(context);
        setPreferencesFromResource(R.xml.password_settings, rootKey);

        // When PasswordDialogs invokes the callback, the password key is seeded with promptEnabled
        // if unset, using the context captured at click time, and the preference states are
        // refreshed from the store.
        bindClickAction(R.string.pref_key_set_password, ctx ->
        {
            PasswordDialogs.show(requireActivity(), passwordStore, () ->
            {
                savePasswordIfAbsent((Context) ctx);
                refreshPreferences();
            });
        });

        // The change key opens the remove dialog, not PasswordDialogs.
        bindClickAction(R.string.settings_key_password_change, ctx -> showRemoveDialog((Context) ctx));

        // Sets the initial states, so with no stored password the four dependent preferences start
        // disabled.
        refreshPreferences();
    }
}
