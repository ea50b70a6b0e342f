/*
 * Checked exception that BackupCopyWorker maps to a successful work result.
 */
package com.quanedex.notepat.backup;

public class BackupShouldStopException extends Exception {

    public BackupShouldStopException(String msg) {
        super(msg);
    }

}
