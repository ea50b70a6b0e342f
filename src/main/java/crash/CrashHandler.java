package crash;

import app.analytics.AnalyticsTracker;

import logging.Logger;

import android.util.Log;

/**
 * Uncaught exception handler: writes the crash to the file log, reports it as a fatal exception,
 * then passes it on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;
    private final AnalyticsTracker errorReporter;
    private final Logger fileLogger;

    public CrashHandler(Thread.UncaughtExceptionHandler previous, AnalyticsTracker errorReporter, Logger fileLogger) {
        this.previous = previous;
        this.errorReporter = errorReporter;
        this.fileLogger = fileLogger;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            fileLogger.log("[Crash] " + thread.getName() + ", " + Log.getStackTraceString(throwable));
            final Exception exception = throwable instanceof Exception ? (Exception) throwable : new Exception(throwable);
            errorReporter.track(errorReporter.createException().fatal(true).description(exception).createParams());
        } catch (Throwable ignored) {
            // the crash itself must still reach the previous handler
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
