/*
 * Base for analytics builders: subclasses collect values keyed by TrackableParam in params and
 * expose them as a ParamSource through createParams.
 */
package app.analytics;

import com.quanedex.notepat.analytics.TrackableParam;

import java.util.HashMap;
import java.util.Map;

public abstract class EventBase {

    protected Map<TrackableParam, String> params = new HashMap<>();

    protected void putParam(TrackableParam key, String value) {
        params.put(key, value);
    }

    public abstract ParamSource createParams();
}
