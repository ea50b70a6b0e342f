package app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.support.AppUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The app lock password. Only a salted PBKDF2 of its SHA-256 hash (lowercase hex) is stored, with
 * the salt and the time of the last unlock or password change.
 */
public class AppLockPrefs {

    private static final String KEY_PASSWORD_HASH = "pwdHash";
    private static final String KEY_PASSWORD_SALT = "pwdSalt";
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
            prefs.edit().remove(KEY_PASSWORD_HASH).remove(KEY_PASSWORD_SALT).apply();
        } else {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            String saltText = Base64.encodeToString(salt, Base64.NO_WRAP);
            prefs.edit().putString(KEY_PASSWORD_SALT, saltText).putString(KEY_PASSWORD_HASH, stretch(hash(password), saltText)).apply();
        }
    }

    public boolean matchesCredential(String password) {
        return password != null && checkHashedPassword(hash(password));
    }

    /** Checks a SHA-256 hash (hex) of the password against the stored one. */
    public boolean checkHashedPassword(String passwordHash) {
        String stored = getStoredPassword();
        String salt = prefs.getString(KEY_PASSWORD_SALT, null);
        // a hash stored without a salt is the plain SHA-256 hex
        return stored != null && passwordHash != null && stored.equalsIgnoreCase(salt == null ? passwordHash : stretch(passwordHash.toLowerCase(Locale.ROOT), salt));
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

    private static String stretch(String passwordHash, String salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(passwordHash.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), 10_000, 256);
            return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
