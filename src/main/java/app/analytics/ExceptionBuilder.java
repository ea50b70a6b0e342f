/*
 * Fluent builder for exception events that stores the fatal flag as text and the exception's
 * message as the description.
 */
package app.analytics;

import com.quanedex.notepat.analytics.TrackableParam;

public abstract class ExceptionBuilder extends EventBase {

    /**
     * isFatal must be non-null, since toString is called on it.
     */
    public ExceptionBuilder fatal(Boolean isFatal) {
        putParam(TrackableParam.EXCEPTION_EVENT_IS_FATAL, isFatal.toString());
        return this;
    }

    public ExceptionBuilder description(Exception exception) {
        putParam(TrackableParam.EXCEPTION_EVENT_DESCRIPTION, exception.getMessage());
        return this;
    }
}
