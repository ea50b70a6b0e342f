package com.quanedex.notepat.security;

public interface PasswordLockable {
    boolean setPassword(String password);
    boolean clearPassword();
    /**
     * Checks if given password is correct.
     * @return If object is locked (trying to unlock) or not.
     */
    boolean unlock(String password);
    void lock();
    boolean isPasswordSet();
    /**
     * True if object is locked (requires entering password to use it). False if object is unlocked (free to use).
     * @return True if object is locked (requires entering password to use it). False if object is unlocked (free to use).
     */
    Boolean isLocked();
}
