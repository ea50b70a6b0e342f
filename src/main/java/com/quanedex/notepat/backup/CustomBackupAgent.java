/*
 * Runs Android full backups only while an app preference allows it, logs each backup that runs,
 * and leaves restore to the base agent.
 */
package com.quanedex.notepat.backup;

import logging.FileLogger;
import logging.Logger;

import app.diagnostics.DiagnosticsLog;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FullBackupDataOutput;
import android.os.ParcelFileDescriptor;

import com.quanedex.notepat.R;

import app.support.AppUtils;

import java.io.File;
import java.io.IOException;

public class CustomBackupAgent extends BackupAgentHelper {

    private Logger createLogger() {
        File logFile = DiagnosticsLog.logFile(this);
        return new FileLogger(logFile, 1398101);
    }

    @Override
    public void onFullBackup(FullBackupDataOutput data) {
        try {
            Logger logger = createLogger();
            String key = getString(R.string.pref_key_drive_autobackup_enabled);
            // An unset preference reads as true, so backups run by default until the preference is
            // turned off.
            boolean isBackupEnabled = AppUtils.PrefUtils.getPrefBoolean(this, key, true);
            if (isBackupEnabled) {
                // The log line is written only after the base backup returns; when backup is
                // disabled, nothing goes to the output and nothing is logged.
                super.onFullBackup(data);
                logger.log("[CuBaAg] onFuBa");
            }
        } catch (IOException e) {
            // errors during backup are reported to the backup framework
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onRestoreFile(ParcelFileDescriptor data, long size,
                              File destination, int type, long mode, long mtime) throws IOException {
        super.onRestoreFile(data, size, destination, type, mode, mtime);
    }
}
