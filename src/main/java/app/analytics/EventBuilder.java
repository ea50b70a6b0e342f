/*
 * Fluent builder for generic events. Each setter stores one TrackableParam value and returns this
 * so calls can chain. Because params is a HashMap, calling the same setter twice keeps only the
 * last value.
 */
package app.analytics;

import com.quanedex.notepat.analytics.TrackableParam;

public abstract class EventBuilder extends EventBase {

    public EventBuilder action(String action) {
        putParam(TrackableParam.EVENT_ACTION, action);
        return this;
    }

    public EventBuilder category(String category) {
        putParam(TrackableParam.EVENT_CATEGORY, category);
        return this;
    }

    public EventBuilder label(String label) {
        putParam(TrackableParam.EVENT_LABEL, label);
        return this;
    }

    public EventBuilder value(String value) {
        putParam(TrackableParam.EVENT_VALUE, value);
        return this;
    }
}
