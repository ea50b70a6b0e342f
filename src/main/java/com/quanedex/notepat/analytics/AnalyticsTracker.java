/*
 * Contract for an analytics backend: get a builder, fill it, build a Trackable, then pass it to
 * track.
 */
package com.quanedex.notepat.analytics;

public interface AnalyticsTracker {
    void track(Trackable trackable);

    ScreenTrackableBuilder screenTrackableBuilder();
    EventTrackableBuilder eventTrackableBuilder();
    ExceptionTrackableBuilder exceptionTrackableBuilder();

    void setDryRun(Boolean dryRun);
}
