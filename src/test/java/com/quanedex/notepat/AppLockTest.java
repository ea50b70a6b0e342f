/*
 * Tests the app lock end to end in Robolectric: setting, changing and removing a password through
 * the settings dialogs, the PasswordActivity lock screen started over MainActivity once a password
 * is stored, and the biometric prompt. It also covers the reset mail sent through a local
 * NotesBackendServer that can drop connections, and the support mail. setPassword ends with
 * restartProcess, so the next startMain reads the stored password and startLocked finds the lock
 * screen as the main screen's first started activity. Tests that need the backend create it in the
 * backend field, and stopBackend shuts it down after each test.
 */
package com.quanedex.notepat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.config.TestConfig;
import app.password.PasswordActivity;
import app.security.AppLockPrefs;

import com.google.android.material.navigation.NavigationView;
import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.ui.activities.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import server.NotesBackendServer;

public class AppLockTest extends AppTestCase {
    /**
     * Set only by the reset-mail tests; it stays null elsewhere, hence the check in stopBackend.
     */
    private NotesBackendServer backend;

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    /** The next screen started, skipping the lock screen a start with a password set brings. */
    private static Intent nextStarted(Class<?> screen) {
        // The application's started-activity queue is consumed until an intent for this class
        // turns up. The method returns null when the queue runs out, so a class that never
        // matches, such as Void, simply empties the queue.
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !screen.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Drawer, settings, password settings. */
    private SettingsActivity openPasswordSettings() {
        MainActivity main = startMain().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        idle();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                nextStarted(SettingsActivity.class)).setup().get();
        idle();
        // After this click, passwordScreen is expected to find the password preferences in
        // settings_container.
        passwordScreen(settings).findPreference("password_screen").performClick();
        idle();
        return settings;
    }

    /**
     * Returns whichever preference fragment currently sits in settings_container, so the same
     * helper serves both the root settings and the password screen.
     */
    private static PreferenceFragmentCompat passwordScreen(SettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    private static void clickPref(SettingsActivity settings, int key) {
        Preference pref = passwordScreen(settings).findPreference(settings.getString(key));
        pref.performClick();
        idle();
    }

    /** Fills the set-password dialog and presses OK; returns the error shown, or null when it closed. */
    private static String fillPasswordDialog(String current, String password, String repeat, String email) {
        // A null current leaves the current-password field alone, as for a first password. The
        // change case fills it because the field is then visible.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (current != null) {
            ((EditText) dialog.findViewById(R.id.edittext_password)).setText(current);
        }
        ((EditText) dialog.findViewById(R.id.edittext_password1)).setText(password);
        ((EditText) dialog.findViewById(R.id.edittext_password2)).setText(repeat);
        ((EditText) dialog.findViewById(R.id.edit_text_user_email)).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        TextView error = dialog.findViewById(R.id.textview_error);
        // Returns null both when the dialog closed and when it stayed open with no visible error.
        // The caller's assertNull therefore covers only the success path the tests expect.
        return dialog.isShowing() && error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    /** Sets the password "1234" with e-mail through the settings, as the user does. */
    private void setPassword() {
        SettingsActivity settings = openPasswordSettings();
        clickPref(settings, R.string.pref_key_set_password);
        assertNull(fillPasswordDialog(null, "1234", "1234", "ann+lock@example.org"));
        settings.finish();
        // The restart makes the next start read the stored password, so it brings up the lock
        // screen.
        restartProcess();
    }

    /** The app's start with a password set: the lock screen comes up over the main screen. */
    private ActivityController<PasswordActivity> startLocked() {
        MainActivity main = startMain().get();
        Intent lock = shadowOf(main).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), lock.getComponent().getClassName());
        ActivityController<PasswordActivity> controller = Robolectric.buildActivity(PasswordActivity.class, lock).setup();
        idle();
        return controller;
    }

    @Test
    public void passwordIsSetAndChangedWithEachMistakeShown() throws Exception {
        SettingsActivity settings = openPasswordSettings();
        AppLockPrefs lock = new AppLockPrefs(context());
        clickPref(settings, R.string.pref_key_set_password);
        // Each error keeps the same dialog open, so the next fillPasswordDialog call refills the
        // fields of that same dialog.
        assertEquals(settings.getString(R.string.passwords_do_not_match), fillPasswordDialog(null, "1234", "1235", "me@example.org"));
        assertEquals(settings.getString(R.string.enter_user_email_error), fillPasswordDialog(null, "1234", "1234", "me@example"));
        assertNull(fillPasswordDialog(null, "1234", "1234", "me@example.org"));
        assertTrue(lock.matchesCredential("1234"));
        // the stored file holds no plain hash of the password that a table would find
        String stored = app.support.AppUtils.getPreferencesFor(context(), AppLockPrefs.class).getAll().toString();
        assertFalse(stored, stored.contains(app.support.AppUtils.sha256Hex("1234".getBytes(StandardCharsets.UTF_8))));
        assertTrue(passwordScreen(settings).findPreference(settings.getString(R.string.settings_key_password_change)).isEnabled());

        // change: the current password is asked for and checked; the e-mail is filled in
        clickPref(settings, R.string.pref_key_set_password);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.edittext_password).getVisibility());
        assertEquals("me@example.org", ((EditText) dialog.findViewById(R.id.edit_text_user_email)).getText().toString());
        // A wrong current password, 9999, leaves the dialog open with fill_password and stores
        // nothing new.
        assertEquals(settings.getString(R.string.fill_password), fillPasswordDialog("9999", "5678", "5678", "me@example.org"));
        assertNull(fillPasswordDialog("1234", "5678", "5678", "new@example.org"));
        assertTrue(lock.matchesCredential("5678"));
        assertFalse(lock.matchesCredential("1234"));
    }

    @Test
    public void passwordIsRemovedOnlyWithTheCurrentOne() {
        setPassword();
        // Because setPassword restarted the process, this start brings the lock screen, which is
        // finished so the settings can be reached.
        startLocked().get().finish(); // not the point here
        SettingsActivity settings = openPasswordSettings();
        clickPref(settings, R.string.settings_key_password_change);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_view)).setText("9999");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The wrong password leaves the dialog open with an error, and the password stays stored.
        assertEquals(settings.getString(R.string.password_wrong), ((TextView) dialog.findViewById(R.id.error_view)).getText().toString());
        assertTrue(new AppLockPrefs(context()).hasPassword());
        ((EditText) dialog.findViewById(R.id.input_view)).setText("1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(new AppLockPrefs(context()).hasPassword());
        assertFalse(passwordScreen(settings).findPreference(settings.getString(R.string.settings_key_password_change)).isEnabled());

        restartProcess();
        // Void never matches a screen, so this only clears the intents queued before the restart.
        nextStarted(Void.class); // forget the screens started so far
        startMain();
        // With the password removed, no PasswordActivity appears among the started screens.
        assertNull(nextStarted(PasswordActivity.class));
    }

    @Test
    public void lockScreenAtStartOpensOnlyWithThePassword() {
        setPassword();
        ActivityController<PasswordActivity> controller = startLocked();
        PasswordActivity lock = controller.get();
        // asked once about biometrics; this machine has none, so the password it is
        assertEquals(lock.getString(R.string.message_enableBiometric), dialogMessage());
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);

        EditText input = lock.findViewById(R.id.f_password_input);
        CheckBox show = lock.findViewById(R.id.f_password_checkbox_showPassword);
        // The show-password box starts checked, so the input is plain text. Unchecking it adds the
        // password variation.
        assertTrue(show.isChecked());
        assertEquals(InputType.TYPE_CLASS_TEXT, input.getInputType());
        show.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, input.getInputType());

        input.setText("12");
        // "12" is wrong: Enter shows the error label and the lock screen stays.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(View.VISIBLE, lock.findViewById(R.id.f_password_error_label).getVisibility());
        assertFalse(lock.isFinishing());
        // No Enter is sent this time; the correct text followed by idle is enough for the lock
        // screen to finish.
        input.setText("1234");
        idle();
        assertTrue(lock.isFinishing());
    }

    @Test
    public void biometricPromptIsOfferedWhereTheDeviceHasBiometrics() {
        setPassword();
        // The biometric preference is on for both halves, so only the device capability differs
        // between them.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.pref_biometric), true).commit();
        // without biometrics: no prompt, the password it is
        ShadowBiometricManager biometrics = Shadow.extract(context().getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        PasswordActivity lock = startLocked().get();
        assertNull(lock.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
        assertTrue(lock.findViewById(R.id.f_password_input).hasFocus());
        lock.finish();

        biometrics.setCanAuthenticate(true);
        // A fresh start, so the second lock screen sees the device with biometrics.
        restartProcess();
        lock = startLocked().get();
        // the prompt is up
        assertNotNull(lock.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
    }

    @Test
    public void forgotPasswordAsksTheBackendForTheResetMailWithRetryAndCooldown() throws Exception {
        backend = new NotesBackendServer();
        setPassword();
        // The 60_000 ms, one minute, block means the second click below falls inside it and sends
        // no second mail.
        TestConfig.set(context(), AppConfigParam.BLOCK_SENDING_RESET_EMAIL_TIME_MS, 60_000L);
        android.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.pref_biometric), false).commit();
        PasswordActivity lock = startLocked().get();
        // With one connection dropped, the backend counts 2 requests: the lost one and the retry
        // that delivers the mail.
        backend.dropConnections(1); // the first try is lost
        lock.findViewById(R.id.reset_password_button).performClick();
        String sent = lock.getString(R.string.message_email_sent, "ann+lock@example.org");
        waitFor("the reset mail", () -> sent.equals(SettingsTest.shownDialogText()));
        assertEquals(2, backend.getRequestCount());
        assertEquals(1, backend.getResetMails().size());
        assertEquals("ann+lock@example.org", backend.getResetMails().get(0).get("email"));
        String token = backend.getResetMails().get(0).get("token");
        // The token, decoded as URL-safe Base64, starts with the recipient's address.
        assertTrue(token, new String(android.util.Base64.decode(token, android.util.Base64.URL_SAFE)).startsWith("ann+lock@example.org"));
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);

        lock.findViewById(R.id.reset_password_button).performClick();
        idle();
        // Within the one-minute block the app shows the recovery-limit message, and the mail count
        // stays at 1.
        assertEquals(lock.getString(R.string.message_passwordRecoveryLimit), dialogMessage());
        assertEquals(1, backend.getResetMails().size());
    }

    @Test
    public void aResetMailThatFailsAfterTheLockScreenIsLeftStillEnablesTheButton() throws Exception {
        backend = new NotesBackendServer();
        setPassword();
        android.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.pref_biometric), false).commit();
        ActivityController<PasswordActivity> controller = startLocked();
        View reset = controller.get().findViewById(R.id.reset_password_button);
        backend.dropConnections(2); // both tries are lost
        reset.performClick();
        // The screen is destroyed before the failure arrives, and the test then waits for the held
        // button to become clickable again.
        controller.pause().stop().destroy();
        waitFor("the failure", reset::isClickable);
    }

    @Test
    public void supportButtonStartsTheSupportMail() {
        setPassword();
        android.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.pref_biometric), false).commit();
        PasswordActivity lock = startLocked().get();
        lock.findViewById(R.id.f_password_support_button).performClick();
        idle();
        // The first dialog states what the mail will carry; only its positive button starts the
        // mail.
        pressDialogButton(AlertDialog.BUTTON_POSITIVE); // what the mail will carry
        Intent mail = shadowOf(lock).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(lock.getString(R.string.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
