package com.quanedex.notepat;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.quanedex.notepat.backup.BackupCopyWorker;
import com.quanedex.notepat.ui.Themes;

import app.core.AppComponents;
import app.diagnostics.DiagnosticsLog;
import app.support.AppUtils;

import crash.CrashHandler;

import io.reactivex.exceptions.UndeliverableException;

import logging.FileLogger;
import logging.Logger;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.io.IOException;

public class NotepatApplication extends Application
{
    private AppComponents appComponent;

    /**
     * RxJava hands errors it cannot deliver to this handler. IOException and InterruptedException
     * are dropped silently. NullPointerException, IllegalArgumentException and
     * IllegalStateException go to the current thread's uncaught handler. Anything else is only
     * logged.
     */
    private void installRxErrorHandler ()
    {
        RxJavaPlugins.setErrorHandler (th ->
        {
            // UndeliverableException wraps the real error, so it is unwrapped before the type
            // checks below.
            if (th instanceof UndeliverableException) { th = th.getCause (); }
            if (th instanceof IOException || th instanceof InterruptedException)
            { return; }
            if (th instanceof NullPointerException || th instanceof IllegalArgumentException || th instanceof IllegalStateException)
            {
                // If the thread has no handler, these errors are dropped without being logged.
                Thread.UncaughtExceptionHandler handler = Thread.currentThread ().getUncaughtExceptionHandler ();
                if (handler != null) { handler.uncaughtException (Thread.currentThread (), th); }
                return;
            }

            Logger logger = AppComponents.getInstance (NotepatApplication.this).getLogger ();
            if (logger != null) { logger.log ("[RxErrHa] UnExRe, " + AppUtils.shortStackTrace (th)); }
        });
    }
    /**
     * Does nothing when backup is disabled in settings. REPLACE under one unique name keeps at
     * most one pending backup: a new request supersedes the queued one.
     */
    public static void scheduleBackup (Context context)
    {
        if (AppComponents.getInstance (context).getSettings ().isBackupEnabled ())
        {
            OneTimeWorkRequest backupWork = BackupCopyWorker.createWorkRequest ();
            WorkManager.getInstance (context).enqueueUniqueWork ("notepad_intrnl_bkp", ExistingWorkPolicy.REPLACE, backupWork);
        }
    }

    @Override
    public void onCreate ()
    {
        super.onCreate ();

        //apply the selected theme
        Themes.applyTheme (this, Themes.getSavedTheme (this));

        //get component reference
        appComponent = AppComponents.getInstance (this);

        //install global RxJava error handler
        installRxErrorHandler ();

        //install global uncaught exception handler to log crash info
        Thread.UncaughtExceptionHandler existingExceptionHandler = Thread.getDefaultUncaughtExceptionHandler ();
        File reportFile = DiagnosticsLog.logFile (this);
        FileLogger fileReporter = new FileLogger (reportFile, 1398101);
        // The previous default handler must be read before the new one is set, or CrashHandler
        // would receive itself. The byte limit passed to FileLogger is kept as given.
        Thread.setDefaultUncaughtExceptionHandler (new CrashHandler (existingExceptionHandler, appComponent.getErrorReporter (), fileReporter));

        // register a listener for foreground detection, schedule internal backup
        // managed by this Application so that every Activity is covered automatically
        ProcessLifecycleOwner.get ().getLifecycle ().addObserver (new NotepatLifecycleObserver (this));
    }

    /**
     * Observer on process-scope lifecycle events that schedules an internal backup once the
     * app enters background, and cancels a pending backup once it returns to foreground.
     */
    public static class NotepatLifecycleObserver implements DefaultLifecycleObserver
    {
        private final Context appContext;

        /**
         * Flag identifying whether application's state is currently in foreground. Static in order to
         * retain its value when a new instance is instantiated.
         */
        public static volatile boolean inForeground;

        NotepatLifecycleObserver (Context appContext) { this.appContext = appContext; }

        /**
         * Sets the foreground flag and cancels a backup still pending under the same unique name
         * that scheduleBackup enqueues. The two names must stay identical.
         */
        @Override
        public void onStart (LifecycleOwner owner)
        {
            inForeground = true;
            //cancel pending backup, if scheduled
            WorkManager.getInstance (appContext).cancelUniqueWork ("notepad_intrnl_bkp");
        }

        /**
         * Clears the foreground flag and enqueues a backup, which scheduleBackup skips when backup
         * is disabled.
         */
        @Override
        public void onStop (LifecycleOwner owner)
        {
            inForeground = false;
            NotepatApplication.scheduleBackup (appContext);
        }
    }
}
