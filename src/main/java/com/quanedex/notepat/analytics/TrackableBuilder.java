/*
 * Base for every hit builder. Subclasses put string values keyed by TrackableParam into one map,
 * one value per key, and build turns that map into a Trackable.
 */
package com.quanedex.notepat.analytics;

import java.util.HashMap;
import java.util.Map;

public abstract class TrackableBuilder {
    protected Map<TrackableParam, String> parameters = new HashMap<>();

    protected void addParameter(TrackableParam trackableParam, String value) {
        parameters.put(trackableParam, value);
    }

    public abstract Trackable build();
}
