/*
 * Combines a log line with a parameter source, so one object can be both tracked and logged.
 */
package app.analytics.logging;

import app.analytics.ParamSource;
import diagnostics.LogMessage;

public interface AnalyticsLogger extends LogMessage, ParamSource {
}
