/*
 * Fluent builder that records the viewed screen's name under the SCREEN key.
 */
package com.quanedex.notepat.analytics;

public abstract class ScreenTrackableBuilder extends TrackableBuilder {
    public ScreenTrackableBuilder withScreen(String screenName) {
        addParameter(TrackableParam.SCREEN, screenName);
        return this;
    }
}
