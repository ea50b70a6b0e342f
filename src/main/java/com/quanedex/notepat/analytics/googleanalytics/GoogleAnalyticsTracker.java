/*
 * Sends analytics hits through Google Analytics. The constructor creates one Tracker from the
 * global_tracker XML configuration and keeps it. Screen builders receive that same tracker, so the
 * screen name they set applies to the hits sent after them. track calls the Trackable's get only
 * at send time and passes the resulting map to the tracker.
 */
package com.quanedex.notepat.analytics.googleanalytics;

import android.content.Context;

import com.quanedex.notepat.R;
import com.quanedex.notepat.analytics.AnalyticsTracker;
import com.quanedex.notepat.analytics.EventTrackableBuilder;
import com.quanedex.notepat.analytics.ExceptionTrackableBuilder;
import com.quanedex.notepat.analytics.ScreenTrackableBuilder;
import com.quanedex.notepat.analytics.Trackable;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsTracker implements AnalyticsTracker {
    private GoogleAnalytics googleAnalytics;
    private Tracker tracker;
    private Context context;

    public GoogleAnalyticsTracker(GoogleAnalytics googleAnalytics, Context context) {
        this.googleAnalytics = googleAnalytics;
        tracker = this.googleAnalytics.newTracker(R.xml.global_tracker);
        this.context = context;
    }

    @Override
    public void track(Trackable trackable) {
        tracker.send(trackable.get());
    }

    @Override
    public ScreenTrackableBuilder screenTrackableBuilder() {
        return new GATrackableBuilder.GAScreenTrackableBuilder(tracker);
    }

    @Override
    public EventTrackableBuilder eventTrackableBuilder() {
        return new GATrackableBuilder.GAEventTrackableBuilder();
    }

    @Override
    public ExceptionTrackableBuilder exceptionTrackableBuilder() {
        // Each exception builder gets a new parser made from the stored context.
        return new GATrackableBuilder.GAExceptionTrackableBuilder(context);
    }

    @Override
    public void setDryRun(Boolean dryRun) {
        // dryRun is unboxed here, so a null value throws.
        googleAnalytics.setDryRun(dryRun);
    }
}
