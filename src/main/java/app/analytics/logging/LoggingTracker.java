/*
 * Decorator that forwards builder creation and tracking to another tracker. While enabled is true,
 * it also writes each tracked event to a Logger2. Plain ParamSource events are logged as their
 * parameter object's toString, while AnalyticsLogger events use their own toLogString.
 */
package app.analytics.logging;

import logging.Logger2;

import app.analytics.AnalyticsTracker;
import app.analytics.EventBuilder;
import app.analytics.ExceptionBuilder;
import app.analytics.ParamSource;

public class LoggingTracker implements AnalyticsTracker {

    private final AnalyticsTracker delegate;
    private final Logger2 logger;
    private boolean enabled = true;

    public LoggingTracker(AnalyticsTracker delegate, Logger2 logger) {
        this.delegate = delegate;
        this.logger = logger;
    }

    static String describeParams(ParamSource params) {
        return params.get().toString();
    }

    @Override
    public EventBuilder createEvent() {
        return delegate.createEvent();
    }

    @Override
    public ExceptionBuilder createException() {
        return delegate.createException();
    }

    @Override
    public void track(ParamSource params) {
        // The delegate sees the event first, so a delegate that throws leaves no log line.
        delegate.track(params);
        if (enabled) {
            logger.log(describeParams(params));
        }
    }

    public Logger2 getLogger() {
        return logger;
    }

    /**
     * This overload is chosen at compile time when the argument's static type is AnalyticsLogger,
     * which gives the fuller note log line instead of the raw map.
     */
    public void track(AnalyticsLogger logParams) {
        delegate.track(logParams);
        if (enabled) {
            logger.log(logParams.toLogString());
        }
    }
}
