package com.quanedex.notepat.analytics;

/**
 * Each parameter maps to a fixed short key, set once in the constructor and returned unchanged by
 * getShortName.
 */
public enum TrackableParam {
    /**
     * Name of current screen
     */
    SCREEN("sc"),
    /**
     * Category of the tracked event
     */
    EVENT_CATEGORY("evCa"),
    /**
     * Action within the above category
     */
    EVENT_ACTION("evAc"),
    /**
     * Label associated with this event
     */
    EVENT_LABEL("evLa"),
    /**
     * Value associated with this event
     */
    EVENT_VALUE("evVa"),
    /**
     * Exception description
     */
    EXCEPTION_EVENT_DESCRIPTION("exDe"),
    /**
     * Determines if this exception was fatal
     */
    EXCEPTION_EVENT_IS_FATAL("exFt?");

    private final String shortName;

    TrackableParam(String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }
}
