/*
 * Fluent builder for exception hits that stores a description and a fatal flag, both as strings.
 */
package com.quanedex.notepat.analytics;

public abstract  class ExceptionTrackableBuilder extends TrackableBuilder{

    public ExceptionTrackableBuilder withException(Exception exception) {
        // Stores the bare message, which may be null. A subclass can override this to store a
        // fuller description.
        addParameter(TrackableParam.EXCEPTION_EVENT_DESCRIPTION, exception.getMessage());
        return this;
    }

    public ExceptionTrackableBuilder setIsFatal(Boolean isFatal) {
        // isFatal must not be null, or toString throws.
        addParameter(TrackableParam.EXCEPTION_EVENT_IS_FATAL, isFatal.toString());
        return this;
    }

}
