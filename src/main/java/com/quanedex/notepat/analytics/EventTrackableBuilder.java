/*
 * Fluent builder for event hits. Each with-method stores one string under its own event key and
 * returns this so calls chain, and a repeated call overwrites the earlier value.
 */
package com.quanedex.notepat.analytics;

public abstract class EventTrackableBuilder extends TrackableBuilder {
    public EventTrackableBuilder withCategory(String category) {
        addParameter(TrackableParam.EVENT_CATEGORY, category);
        return this;
    }

    public EventTrackableBuilder withAction(String action) {
        addParameter(TrackableParam.EVENT_ACTION, action);
        return this;
    }

    public EventTrackableBuilder withLabel(String label) {
        addParameter(TrackableParam.EVENT_LABEL, label);
        return this;
    }

    /**
     * The value is kept as a string here, and the concrete builder decides how to read it as a
     * number.
     */
    public EventTrackableBuilder withValue(String value) {
        addParameter(TrackableParam.EVENT_VALUE, value);
        return this;
    }
}
