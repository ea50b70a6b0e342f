/*
 * Locks use behind a password kept as a settings value under the given parameter, while the locked
 * flag lives only in memory and starts unlocked. setPassword and clearPassword write the settings
 * entry. lock and onPause set the flag only when a non-empty password is stored. unlock clears the
 * flag when the given text equals the stored value.
 */
package com.quanedex.notepat.security;

import com.quanedex.notepat.settings.SettingsDictionary;
import com.quanedex.notepat.settings.SettingsParam;

public class PasswordSecurity implements AndroidPasswordLockable {

    private static final String EMPTY_PASSWORD = "";
    private Object objectToBeLocked;

    private SettingsParam passwordParam = SettingsParam.MasterPassword;
    private boolean isLocked = false;
    private SettingsDictionary settings = null;

    public PasswordSecurity(SettingsDictionary settings, SettingsParam passwordParam) {
        this.settings = settings;
        this.passwordParam = passwordParam;
    }

    @Override
    public boolean isPasswordSet() {
        String password = settings.getValue(passwordParam).toString();
        return password != null && !password.isEmpty() && !password.equals(EMPTY_PASSWORD);
    }

    @Override
    public boolean unlock(String password) {
        if (isLocked() && checkPassword(password)) {
           isLocked = false;
        }
        // Returns the flag after the attempt, so false means unlocked: with "abc" stored and
        // locked, unlock("abc") returns false and unlock("x") returns true.
        return isLocked;
    }

    @Override
    public void lock() {
        if (isPasswordSet())
            isLocked = true;
    }

    @Override
    public boolean setPassword(String password) {
        if (password != null) {
            settings.setValue(passwordParam, password);
            return true;
        }
        return false;
    }

    @Override
    public boolean clearPassword() {
        // Clearing stores the empty string, which isPasswordSet treats as no password, so lock
        // then leaves the flag false.
        return setPassword(EMPTY_PASSWORD);
    }

    @Override
    public Boolean isLocked() {
        return isLocked;
    }

    private boolean checkPassword(String password) {
        if (isPasswordSet()) {
            return password.equals(settings.getValue(passwordParam).toString());
        } else {
            // With no password stored, any input counts as correct.
            return true;
        }
    }

    @Override
    public void onPause(Object objectToBeLocked) {
        this.objectToBeLocked = objectToBeLocked;
        lock();
    }

    @Override
    public void onResume(Object objectToBeLocked) {
    }

}
