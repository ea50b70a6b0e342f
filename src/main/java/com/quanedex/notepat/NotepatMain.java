/*
 * Holds the three app-wide services (note storage, settings and the password lock) and hands them
 * out through getters. One constructor takes ready-made instances from the caller. The other
 * builds all three from an Android context and wires the password lock to the settings object it
 * has just created.
 */
package com.quanedex.notepat;

import android.content.Context;

import com.quanedex.notepat.notes.NoteManager;
import com.quanedex.notepat.security.AndroidPasswordLockable;
import com.quanedex.notepat.security.PasswordSecurity;
import com.quanedex.notepat.settings.AppSettings;
import com.quanedex.notepat.settings.SettingsDictionary;
import com.quanedex.notepat.settings.SettingsParam;

public class NotepatMain {

    private final NoteManager noteManager;
    private final SettingsDictionary settings;
    private final AndroidPasswordLockable passwordSecurity;

    public NotepatMain(NoteManager noteManager, SettingsDictionary settings, AndroidPasswordLockable passwordSecurity) {
        this.noteManager = noteManager;
        this.settings = settings;
        this.passwordSecurity = passwordSecurity;
    }

    public NotepatMain(Context context) {
        this.noteManager = new NoteManager(context);
        this.settings = new AppSettings(context);
        // This must run after settings is assigned, because the lock is given that same settings
        // object together with the MasterPassword key.
        this.passwordSecurity = new PasswordSecurity(settings, SettingsParam.MasterPassword);
    }

    public NoteManager getNoteManager() {
        return noteManager;
    }

    public SettingsDictionary getSettings() {
        return settings;
    }

    public AndroidPasswordLockable getPasswordSecurity() {
        return passwordSecurity;
    }
}
