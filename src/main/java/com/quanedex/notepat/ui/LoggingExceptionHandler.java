/*
 * Reports storage exceptions to the analytics tracker as non-fatal events. Subclasses can extend
 * handleStorageException to add user-facing feedback using the protected context and tracker.
 */
package com.quanedex.notepat.ui;

import android.content.Context;

import com.quanedex.notepat.analytics.AnalyticsTracker;
import com.quanedex.notepat.analytics.Trackable;
import com.quanedex.notepat.storage.StorageException;

public class LoggingExceptionHandler {

    protected final AnalyticsTracker analyticsTracker;
    protected final Context context;

    public LoggingExceptionHandler(AnalyticsTracker analyticsTracker, Context context){
        this.analyticsTracker = analyticsTracker;
        this.context = context;
    }


    public void handleStorageException(StorageException e) {
        logException(e);
    }


    /**
     * Builds an exception trackable marked non-fatal and hands it to the tracker, so each handled
     * storage error is recorded without being reported as a crash.
     */
    protected void logException(StorageException e){
        Trackable trackable = analyticsTracker.exceptionTrackableBuilder()
                .withException(e)
                .setIsFatal(false)
                .build();

        analyticsTracker.track(trackable);
    }

}
