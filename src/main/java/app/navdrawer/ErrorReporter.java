package app.navdrawer;

import android.content.Context;
import android.widget.Toast;

import app.analytics.logging.LoggingTracker;

import com.quanedex.notepat.R;
import com.quanedex.notepat.importexport.FileTooBigException;

/**
 * Reports errors: each is tracked as a non-fatal exception event and written to the app log;
 * the show* methods also tell the user with a toast.
 */
public class ErrorReporter {

    private final LoggingTracker tracker;
    private final Context context;

    public ErrorReporter(LoggingTracker tracker, Context context) {
        this.tracker = tracker;
        this.context = context;
    }

    public void report(Exception e) {
        tracker.track(tracker.createException().description(e).fatal(false).createParams());
        tracker.getLogger().log("[ErRe] " + e);
    }

    public void showError(Exception e) {
        Toast.makeText(context, R.string.error_generic, Toast.LENGTH_LONG).show();
        report(e);
    }

    public void showFileTooBig(FileTooBigException e) {
        String message = e.getMessage() != null ? e.getMessage() : context.getString(R.string.file_too_big);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        report(e);
    }
}
