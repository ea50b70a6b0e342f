package com.quanedex.notepat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.quanedex.notepat.ui.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTestCase {

    /** The drawer's settings item, as the user taps it; returns the settings screen it starts. */
    private SettingsActivity openSettings(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        idle();
        return settings;
    }

    private static PreferenceFragmentCompat shown(SettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Clicks a preference of the screen shown, as a tap on its row does. */
    private static void click(SettingsActivity settings, String key) {
        Preference pref = shown(settings).findPreference(key);
        assertNotNull(key, pref);
        pref.performClick();
        idle();
    }

    @Test
    public void eachSubScreenOpensWithItsTitleAndBackReturns() {
        MainActivity main = startMain().get();
        SettingsActivity settings = openSettings(main);
        assertEquals(settings.getString(R.string.title_settings), settings.getSupportActionBar().getTitle().toString());
        String[][] screens = {
                {"note_list_screen", "NoteListSettingsFragment"},
                {"note_editing_screen", "NoteEditingSettingsFragment"},
                {"password_screen", "PasswordSettingsFragment"},
                {"backup_screen", "BackupSettingsFragment"},
                {"privacy_screen", "PrivacySettingsFragment"}};
        for (String[] screen : screens) {
            String title = shown(settings).findPreference(screen[0]).getTitle().toString();
            click(settings, screen[0]);
            assertEquals(screen[1], shown(settings).getClass().getSimpleName());
            assertEquals(title, settings.getSupportActionBar().getTitle().toString());
            settings.getOnBackPressedDispatcher().onBackPressed();
            idle();
            assertEquals("SettingsFragment", shown(settings).getClass().getSimpleName());
            assertEquals(settings.getString(R.string.title_settings), settings.getSupportActionBar().getTitle().toString());
        }
    }
}
