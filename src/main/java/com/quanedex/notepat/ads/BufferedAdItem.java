/*
 * Wraps one ad payload with its creation time and the total time it has been shown, summed over
 * start and stop pairs, for the expiry checks of AdBufferedLoader subclasses.
 */
package com.quanedex.notepat.ads;

import java.util.concurrent.TimeUnit;

public class BufferedAdItem {
    private final long createdAtMs = System.currentTimeMillis();
    private final Object payload;
    private long shownDurationMs;
    private long shownStartMs;
    private boolean isShowing;

    BufferedAdItem(Object payload) {
        this.payload = payload;
        this.shownDurationMs = 0;
    }

    public Object getPayload() {
        return payload;
    }

    long getShownDurationMs() {
        return shownDurationMs;
    }

    boolean isOlderThanHour() {
        // Strictly more than 3600000 ms.
        return getAgeMs() > TimeUnit.HOURS.toMillis(1);
    }

    public void startShowing() {
        if (!isShowing) {
            shownStartMs = System.currentTimeMillis();
            isShowing = true;
        }
    }

    /**
     * Repeated starts or stops are ignored. Example: a start at 1000 ms and a stop at 4000 ms add
     * 3000 ms to the total.
     */
    public void stopShowing() {
        if (isShowing) {
            long sessionDuration = System.currentTimeMillis() - shownStartMs;
            shownDurationMs = shownDurationMs + sessionDuration;
            isShowing = false;
        }
    }

    long getAgeMs() {
        return System.currentTimeMillis() - createdAtMs;
    }

    @Override
    public String toString() {
        return "[AdBufferedItem]"
                + " timeSinceInitMs: " + getAgeMs()
                + " isOlderThanHour:" + isOlderThanHour()
                + " showTime: " + getShownDurationMs()
                + " " + getPayload();
    }
}
