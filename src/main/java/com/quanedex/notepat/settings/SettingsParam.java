/*
 * Lists the keys a settings map can hold; MasterPassword is the only one.
 */
package com.quanedex.notepat.settings;

public enum SettingsParam {
    MasterPassword
}
