// Stand-in for the InMobi SDK (com.inmobi.monetization:inmobi-ads): the members the app calls. No ad is ever
// served: every load reports NO_FILL on the main thread, as an offline SDK would.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

public class InMobiInterstitial {
    private final long placementId;
    private final InterstitialAdEventListener listener;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL)));
    }

    /** Never true: no ad is ever loaded. */
    public boolean isReady() {
        return false;
    }

    /** With no ad loaded the display fails. */
    public void show() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdDisplayFailed(this));
    }
}
