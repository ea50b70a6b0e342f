/*
 * Runs a backup copy as WorkManager background work and reports how it ended. createWorkRequest
 * builds the one-time request that schedules this worker. When it runs, createWork makes the copy
 * only while the app is not in the foreground, and turns the outcome into a Result. A
 * BackupShouldStopException counts as success and any other error as failure. Every outcome is
 * then written to the logger and sent as a Firebase Analytics event with its duration and attempt
 * number.
 */
package com.quanedex.notepat.backup;

import android.content.Context;
import android.os.Bundle;

import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import backups.BackupManager;

import com.quanedex.notepat.NotepatApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.concurrent.TimeUnit;

import logging.Logger;

import app.core.AppComponents;

public class BackupCopyWorker extends RxWorker {

    /**
     * Both collaborators come from AppComponents when WorkManager builds the worker.
     */
    private final BackupManager backupSource;

    private final Logger logger;

    public BackupCopyWorker(Context context, WorkerParameters params) {
        super(context, params);
        backupSource = AppComponents.getInstance(context).getBackupManager();
        logger = AppComponents.getInstance(context).getLogger();
    }

    /**
     * The caller enqueues this request. It runs no sooner than 10 seconds after enqueueing, and
     * only while the battery is not low.
     */
    public static OneTimeWorkRequest createWorkRequest() {
        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .build();

        return new OneTimeWorkRequest.Builder(BackupCopyWorker.class)
                .setInitialDelay(10, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .build();
    }

    @Override
    public Single<ListenableWorker.Result> createWork() {
        // Deferring makes the start time and the foreground check happen when the work is
        // subscribed to, not when createWork returns the Single.
        return Single.defer(() -> {
            long startTime = System.currentTimeMillis();
            // In the foreground no copy is made, the work just completes.
            Completable completable = NotepatApplication.NotepatLifecycleObserver.inForeground ?
                    Completable.complete() : backupSource.createBackupCopy();

            // A completed copy becomes success. onErrorReturn runs before doOnEvent, so errors
            // reach the logging as an already mapped Result.
            return completable
                    .toSingleDefault(ListenableWorker.Result.success())
                    .onErrorReturn(throwable -> {
                        logger.log("[BaCoWo] crWo " + throwable);
                        // Returning success here keeps a requested stop from marking the work as
                        // failed, which Result.failure() would do.
                        if (throwable instanceof BackupShouldStopException) {
                            return ListenableWorker.Result.success();
                        } else {
                            return ListenableWorker.Result.failure();
                        }
                    }).doOnEvent((result, throwable) ->
                         logResult(result, throwable, System.currentTimeMillis() - startTime)
                    );
        });
    }

    @Override
    public void onStopped() {
        super.onStopped();
        logger.log("[BaCoWo] onStopped");
    }

    /**
     * Because errors are mapped earlier, throwable is non-null here only if the mapping lambda
     * itself throws. In that case result is null and gets reported as "fail".
     */
    private void logResult(ListenableWorker.Result result, Throwable throwable, long executionTimeMillis) {
        // Only a result equal to Result.success() is reported as "success". Every other value,
        // including null, is reported as "fail".
        String resString = ListenableWorker.Result.success().equals(result) ? "success" : "fail";
        logger.log(String.format(
                "[BaCoWo] crWo, res: %s, fg: %b, time: %dms, attempt: %d " +
                        "throwable: %s",
                result,
                NotepatApplication.NotepatLifecycleObserver.inForeground,
                executionTimeMillis,
                getRunAttemptCount(),
                throwable
        ));
        logAnalyticsEvent(resString, executionTimeMillis);
    }

    private void logAnalyticsEvent(String result, long executionTimeMillis) {
        try {
            FirebaseAnalytics firebaseAnalytics =
                    FirebaseAnalytics.getInstance(getApplicationContext());
            Bundle bundle = new Bundle();
            bundle.putString("bkp_status", result);
            // getRunAttemptCount starts at 0, so the first run is reported as attempt 1.
            bundle.putLong("bkp_attempt_number", getRunAttemptCount() + 1);
            bundle.putBoolean("bkp_app_fg", NotepatApplication.NotepatLifecycleObserver.inForeground);
            // This rounds to whole seconds. For example, 1499 ms gives 1.0 and 1500 ms gives 2.0.
            bundle.putDouble("bkp_dur_s", Math.round(executionTimeMillis / 1000d));
            firebaseAnalytics.logEvent("bkp_worker", bundle);
        }
        catch (Exception e) {
            logger.log("[BaCaWo] seAnEv, " + e);
        }
    }
}
