/*
 * Checks that the application started from the manifest installs its crash and Rx error handlers,
 * and that the process lifecycle drives the background backup work. Stopping the last activity
 * enqueues the unique backup work, and coming back to the front cancels it. The second test first
 * runs the start-up provider and then swaps in a test WorkManager with a synchronous executor, so
 * that the work's state can be read as soon as the main looper has idled.
 */
package com.quanedex.notepat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import crash.CrashHandler;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

public class AppStartTest extends AppTestCase {

    @Test
    public void applicationStartsFromTheManifestWithItsHandlers() {
        assertTrue(context() instanceof NotepatApplication);
        // The default uncaught-exception handler is process-wide, so this holds only if the
        // application's start replaced it with the app's CrashHandler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertNotNull(RxJavaPlugins.getErrorHandler());
    }

    @Test
    public void goingToTheBackgroundEnqueuesTheBackupAndComingBackCancelsIt() throws Exception {
        // what the manifest's start-up provider does on a device
        Robolectric.setupContentProvider(InitializationProvider.class, "com.quanedex.notepat.androidx-startup");
        // With the synchronous executor, the enqueue and the cancel take effect before the futures
        // below are read, with no wait on background threads.
        WorkManagerTestInitHelper.initializeTestWorkManager(context(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        ActivityController<MainActivity> main = startMain();

        main.pause().stop();
        // the process counts as in the background a moment after its last activity stopped
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        List<WorkInfo> work = WorkManager.getInstance(context()).getWorkInfosForUniqueWork("notepad_intrnl_bkp").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertTrue(!NotepatApplication.NotepatLifecycleObserver.inForeground);

        main.start().resume();
        idle();
        work = WorkManager.getInstance(context()).getWorkInfosForUniqueWork("notepad_intrnl_bkp").get();
        // Resuming the same controller brings the process back to the front; the single work item
        // is cancelled, not removed, so index 0 still exists.
        assertEquals(WorkInfo.State.CANCELLED, work.get(0).getState());
        assertTrue(NotepatApplication.NotepatLifecycleObserver.inForeground);
    }
}
