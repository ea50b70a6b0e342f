package app.security;

import android.content.Context;
import android.content.SharedPreferences;

import app.support.AppUtils;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

/**
 * The app lock password. Only its SHA-256 hash (lowercase hex) is stored, with the time of the
 * last unlock or password change.
 */
public class AppLockPrefs {

    private static final String KEY_PASSWORD_HASH = "pwdHash";
    private static final String KEY_LOCK_TIME = "lockTime";

    private final SharedPreferences prefs;

    public AppLockPrefs(Context context) {
        prefs = AppUtils.getPreferencesFor(context.getApplicationContext(), AppLockPrefs.class);
    }

    public boolean hasPassword() {
        return getStoredPassword() != null;
    }

    /** The stored password hash, or null when no password is set. */
    public String getStoredPassword() {
        return prefs.getString(KEY_PASSWORD_HASH, null);
    }

    /** null removes the password. */
    public void setPassword(String password) {
        if (password == null) {
            prefs.edit().remove(KEY_PASSWORD_HASH).apply();
        } else {
            prefs.edit().putString(KEY_PASSWORD_HASH, hash(password)).apply();
        }
    }

    public boolean matchesCredential(String password) {
        return password != null && checkHashedPassword(hash(password));
    }

    /** Compares a hash made the same way (SHA-256, hex) with the stored one. */
    public boolean checkHashedPassword(String passwordHash) {
        String stored = getStoredPassword();
        return stored != null && passwordHash != null && stored.equalsIgnoreCase(passwordHash);
    }

    /** The app data is locked whenever a password is set. */
    public boolean isLocked() {
        return hasPassword();
    }

    public void recordLockTime() {
        prefs.edit().putLong(KEY_LOCK_TIME, System.currentTimeMillis()).apply();
    }

    private static String hash(String password) {
        try {
            return AppUtils.sha256Hex(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
