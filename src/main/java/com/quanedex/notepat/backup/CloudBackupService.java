package com.quanedex.notepat.backup;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import callback.ResultCallback;

import reactive.a_2;
import reactive.i_2;
import reactive.t_2;

/**
 * Every operation is keyed by backupName; restoreBackup also needs the driveId Uri of the backup
 * to restore.
 */
public interface CloudBackupService {

    i_2 findBackup(Context context, String backupName);

    a_2 restoreBackup(Context context, Uri driveId, String backupName);

    a_2 deleteBackup(Context context, String backupName);

    boolean isSignedIn(Context context);

    void signIn(Context context, ResultCallback callback);

    void requestSignIn(Activity activity, ResultCallback callback);

    t_2 getAccount(Context context);

    i_2 createBackup(Context context, String backupName);

    /**
     * Carries only a message and no cause.
     */
    class CloudBackupException extends Exception {
        public CloudBackupException(String message) {
            super(message);
        }
    }
}
