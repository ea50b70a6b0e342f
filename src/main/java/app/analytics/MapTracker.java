/*
 * Tracker that only turns builder parameters into string-keyed maps and sends nothing. createEvent
 * and createException return anonymous builders whose createParams wraps the builder's params map
 * in a ParamSource, and track ignores what it receives.
 */
package app.analytics;

import com.quanedex.notepat.analytics.TrackableParam;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MapTracker implements AnalyticsTracker {

    private static ParamSource buildParams(final Map<TrackableParam, String> inputParams) {
        // The conversion is lazy. Each get() walks the builder's live map and builds a fresh
        // HashMap keyed by each TrackableParam's short name, so setter calls made after
        // createParams still show up.
        return () -> {
                Set<TrackableParam> keys = inputParams.keySet();
                Map<String, String> params = new HashMap<>();
                for (TrackableParam key : keys) {
                    params.put(key.getShortName(), inputParams.get(key));
                }
                return params;
        };
    }

    @Override
    public EventBuilder createEvent() {
        return new EventBuilder() {
            @Override
            public ParamSource createParams() {
                return buildParams(params);

            }
        };
    }

    @Override
    public void track(ParamSource params) {
        // Does nothing.
    }

    @Override
    public ExceptionBuilder createException() {
        return new ExceptionBuilder() {
            @Override
            public ParamSource createParams() {
                return buildParams(params);
            }
        };
    }
}
