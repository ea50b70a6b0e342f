/*
 * Contract for trackers: builders create events and exceptions, and track consumes their
 * parameters.
 */
package app.analytics;

public interface AnalyticsTracker {
    EventBuilder createEvent();

    void track(ParamSource params);

    ExceptionBuilder createException();
}
