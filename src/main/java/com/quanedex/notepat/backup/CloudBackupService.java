/*
 * Declares the cloud backup contract: lookup, upload, delete, download and the account check
 * return RxJava types that deliver their results asynchronously, while sign-out and sign-in report
 * success through a Boolean callback instead.
 */
package com.quanedex.notepat.backup;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.quanedex.notepat.utils.functional.Consumer;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.Date;

/**
 * Every operation is keyed by backupName; uploadBackup also needs the Uri of the local backup
 * file to upload.
 */
public interface CloudBackupService {

    /**
     * Being a Maybe, the lookup can complete without emitting any Date.
     */
    Maybe<Date> findBackup(Context context, String backupName);

    Completable uploadBackup(Context context, Uri backupFile, String backupName);

    Completable deleteBackup(Context context, String backupName);

    boolean isSignedIn(Context context);

    void signOut(Context context, Consumer<Boolean> callback);

    void requestSignIn(Activity activity, Consumer<Boolean> callback);

    Single<Boolean> getAccount(Context context);

    Maybe<Uri> downloadBackup(Context context, String backupName);

    /**
     * Checked exception that carries only a message.
     */
    class CloudBackupException extends Exception {
        public CloudBackupException(String message) {
            super(message);
        }
    }
}
