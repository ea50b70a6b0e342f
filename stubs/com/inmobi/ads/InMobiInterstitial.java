// Stand-in for the InMobi SDK (com.inmobi.monetization:inmobi-ads): the members the app calls. Every load
// serves a plain placeholder ad, delivered on the main thread as the SDK delivers its callbacks.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitial {
    private final long placementId;
    private final InterstitialAdEventListener listener;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    /** Serves a placeholder ad. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = true;
            listener.onAdLoadSucceeded(this, new AdMetaInfo());
        });
    }

    /** True from a load until the ad is shown. */
    public boolean isReady() {
        return ready;
    }

    /**
     * Reports the ad displayed, its rewards unlocked (every placement counts as a rewarded one) and then dismissed,
     * as if the user watched it to the end.
     */
    public void show() {
        ready = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onAdWillDisplay(this);
            Map<Object, Object> rewards = new HashMap<>();
            rewards.put("reward", 1);
            listener.onRewardsUnlocked(this, rewards);
            listener.onAdDismissed(this);
        });
    }
}
