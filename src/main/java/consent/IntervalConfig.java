package consent;

/**
 * Interstitial timing: the minimum time since the last interstitial, and the time of use without
 * ads (since the session timer started) before the next one.
 */
public class IntervalConfig {
    private final long minIntervalMs;
    private final long maxIntervalMs;

    IntervalConfig(long minIntervalMs, long maxIntervalMs) {
        this.minIntervalMs = minIntervalMs;
        this.maxIntervalMs = maxIntervalMs;
    }

    public long getMinIntervalMs() {
        return minIntervalMs;
    }

    public long getMaxIntervalMs() {
        return maxIntervalMs;
    }
}
