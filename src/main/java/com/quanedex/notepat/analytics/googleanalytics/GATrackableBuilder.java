/*
 * Google Analytics versions of the screen, event and exception builders. Each build wraps the
 * builder's own parameter map in an anonymous Trackable. For event and exception hits, get
 * assembles the HitBuilders map only when it is called, so parameters added after build but before
 * sending still count. The screen builder differs: during build it sets the screen name on the
 * shared Tracker, and its hit carries no parameters of its own.
 */
package com.quanedex.notepat.analytics.googleanalytics;

import android.content.Context;

import com.quanedex.notepat.analytics.EventTrackableBuilder;
import com.quanedex.notepat.analytics.ExceptionTrackableBuilder;
import com.quanedex.notepat.analytics.ScreenTrackableBuilder;
import com.quanedex.notepat.analytics.Trackable;
import com.quanedex.notepat.analytics.TrackableParam;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class GATrackableBuilder {

    public static class GAScreenTrackableBuilder extends ScreenTrackableBuilder {
        /**
         * This is the tracker owned by GoogleAnalyticsTracker. Setting the screen name on it
         * affects every hit sent through that tracker afterwards.
         */
        private Tracker tracker;

        public GAScreenTrackableBuilder(Tracker tracker) {
            this.tracker = tracker;
        }

        @Override
        public Trackable build() {
            // With no SCREEN entry, the tracker keeps whatever screen name it had before.
            if (parameters.containsKey(TrackableParam.SCREEN)) {
                tracker.setScreenName(parameters.get(TrackableParam.SCREEN));
            }
            return new Trackable() {
                @Override
                public Map<String, String> get() {
                    // The screen name is not in this map; it comes from the tracker state set
                    // during build.
                    return new HitBuilders.ScreenViewBuilder().build();
                }
            };
        }
    }

    public static class GAEventTrackableBuilder extends EventTrackableBuilder{
        @Override
        public Trackable build() {

            return new Trackable() {
                @Override
                public Map<String, String> get() {
                    HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
                    if (parameters.containsKey(TrackableParam.EVENT_CATEGORY)) {
                        eventBuilder.setCategory(parameters.get(TrackableParam.EVENT_CATEGORY));
                    }
                    if (parameters.containsKey(TrackableParam.EVENT_ACTION)) {
                        eventBuilder.setAction(parameters.get(TrackableParam.EVENT_ACTION));
                    }
                    if (parameters.containsKey(TrackableParam.EVENT_LABEL)) {
                        eventBuilder.setLabel(parameters.get(TrackableParam.EVENT_LABEL));
                    }
                    // The value must parse as a long. For example, "12" sends 12, while "abc" or
                    // "1.5" throws, the stack trace is printed, and the hit is still sent without
                    // a value.
                    if (parameters.containsKey(TrackableParam.EVENT_VALUE)) {
                        try {
                            eventBuilder.setValue(Long.valueOf(parameters.get(TrackableParam.EVENT_VALUE)));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    return eventBuilder.build();
                }
            };
        }
    }

    public static class GAExceptionTrackableBuilder extends ExceptionTrackableBuilder {

        private StandardExceptionParser standardExceptionParser;

        public GAExceptionTrackableBuilder(Context context) {
            this.standardExceptionParser = new StandardExceptionParser(context, null);
        }

        @Override
        public ExceptionTrackableBuilder withException(Exception exception) {
            // Replaces the base class's plain message with the parser's description for the
            // current thread's name. This text is fixed now, at the call, not when the hit is
            // sent.
            String description = standardExceptionParser.getDescription(Thread.currentThread().getName(), exception);
            addParameter(TrackableParam.EXCEPTION_EVENT_DESCRIPTION, description);
            return this;
        }

        @Override
        public Trackable build() {
            return new Trackable() {

                @Override
                public Map<String, String> get() {
                    HitBuilders.ExceptionBuilder exceptionBuilder = new HitBuilders.ExceptionBuilder();
                    if (parameters.containsKey(TrackableParam.EXCEPTION_EVENT_DESCRIPTION)) {
                        exceptionBuilder.setDescription(parameters.get(TrackableParam.EXCEPTION_EVENT_DESCRIPTION));
                    }
                    // A missing flag means non-fatal. A present flag goes through Boolean.valueOf,
                    // so any text other than "true" (in any case) counts as false.
                    if (parameters.containsKey(TrackableParam.EXCEPTION_EVENT_IS_FATAL)) {
                        exceptionBuilder.setFatal(Boolean.valueOf(parameters.get(TrackableParam.EXCEPTION_EVENT_IS_FATAL)));
                    } else {
                        exceptionBuilder.setFatal(false);
                    }
                    return exceptionBuilder.build();
                }
            };
        }
    }
}
