package adnetwork;

import android.os.Bundle;

import io.reactivex.functions.BiConsumer;

/**
 * Reports a banner's load time, load errors and visible time as analytics events through the
 * given sink (event name, parameters). A failing sink is ignored.
 */
public class AnalyticsReporter {
    private final BiConsumer<String, Bundle> sink;
    private long loadStartMs;
    private long visibleSinceMs;
    private boolean loaded;

    public AnalyticsReporter(BiConsumer<String, Bundle> sink) {
        this.sink = sink;
    }

    public void startLoad() {
        loadStartMs = System.currentTimeMillis();
    }

    public void reportLoaded() {
        Bundle params = new Bundle();
        params.putLong("ld_ms", System.currentTimeMillis() - loadStartMs);
        send("bnr_ld", params);
        loaded = true;
        visibleSinceMs = System.currentTimeMillis();
    }

    public void reportError(AdError2 error) {
        Bundle params = new Bundle();
        params.putInt("err_code", error.getCode());
        params.putString("err_msg", error.getMessage());
        send("bnr_err", params);
    }

    /** Reports the time the loaded banner was on screen since it loaded or resumed. */
    public void pause() {
        if (visibleSinceMs > 0) {
            Bundle params = new Bundle();
            params.putLong("vis_ms", System.currentTimeMillis() - visibleSinceMs);
            send("bnr_vis", params);
            visibleSinceMs = 0;
        }
    }

    public void resume() {
        if (loaded && visibleSinceMs == 0) {
            visibleSinceMs = System.currentTimeMillis();
        }
    }

    private void send(String event, Bundle params) {
        try {
            sink.accept(event, params);
        } catch (Exception e) {
            // analytics must not break the ad callbacks
        }
    }
}
