/*
 * Hosts the settings screens in one container. The root SettingsFragment is added on first
 * creation, and each preference that names a fragment opens that screen on the back stack. The
 * action bar title follows the open screen: it is stored in a field, saved across recreation, and
 * reset to the settings title once the back stack is empty. Activity results go to the cloud
 * backup service when it is the Drive implementation.
 */
package com.quanedex.notepat.ui.activities;

import base.BaseToolbarActivity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.core.AppComponents;
import app.storage.ops.DriveBackupService;

import com.quanedex.notepat.R;
import com.quanedex.notepat.backup.CloudBackupService;
import com.quanedex.notepat.ui.fragments.SettingsFragment;

public class SettingsActivity extends BaseToolbarActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    /**
     * Kept separately because the fragment back stack is restored on recreation but the action bar
     * title is not.
     */
    private String title;

    private void setActionBarTitle(final String title) {
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(title);
        }

        // Stored even when there is no action bar, so onSaveInstanceState still has a title to
        // save.
        this.title = title;
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference preference) {
        final android.os.Bundle args = preference.getExtras();

        // Creates the fragment class named by the preference through the fragment factory and
        // passes it the preference extras as arguments.
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                this.getClassLoader(),
                preference.getFragment());
        fragment.setArguments(args);
        // The calling screen becomes the target, so the new screen can reach the screen that
        // opened it.
        fragment.setTargetFragment(caller, 0);

        // addToBackStack lets back pop this screen, which triggers the listener registered in
        // onCreate.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, fragment)
                .addToBackStack(null)
                .commit();

        setActionBarTitle(preference.getTitle().toString());
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final CloudBackupService cloudBackupService = AppComponents.getInstance(getApplicationContext()).getCloudBackupService();
        // Only the Drive implementation receives the result; with any other backup service the
        // result is ignored.
        if (cloudBackupService instanceof DriveBackupService) {
            ((DriveBackupService) cloudBackupService).onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The fragment manager restores fragments itself on recreation, so the root screen is
        // added only the first time, and only the title is restored here.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();

            setActionBarTitle(getString(R.string.title_settings));
        } else {
            setActionBarTitle(savedInstanceState.getString("title"));
        }

        final SettingsActivity activity = this;

        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // An empty back stack means the root screen is showing again, so its title comes back.
            if (activity.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                activity.setActionBarTitle(activity.getString(R.string.title_settings));
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
    }
}
