/*
 * Adds a long toast on top of the inherited analytics logging for each storage exception.
 */
package com.quanedex.notepat.ui;

import android.content.Context;
import android.widget.Toast;

import com.quanedex.notepat.R;
import com.quanedex.notepat.analytics.AnalyticsTracker;
import com.quanedex.notepat.storage.StorageException;

public class ToastExceptionHandler extends LoggingExceptionHandler {

    public ToastExceptionHandler(AnalyticsTracker analyticsTracker, Context context) {
        super(analyticsTracker, context);
    }


    @Override
    public void handleStorageException(StorageException e) {
        // Logs through the parent first, then formats the message resource with the ordinal of the
        // exception's type as its argument.
        super.handleStorageException(e);
        String msg = String.format(context.getString(R.string.exception_toast_message), e.getExceptionType().ordinal());
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
