/*
 * Adds Android pause and resume hooks to a password lock.
 */
package com.quanedex.notepat.security;

public interface AndroidPasswordLockable extends PasswordLockable {
    void onPause(Object objectToBeLocked);
    void onResume(Object objectToBeLocked);
}
