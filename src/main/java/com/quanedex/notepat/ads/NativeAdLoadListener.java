/*
 * Reports failures and clicks of one native ad request to the Observable built by
 * NativeAdLoader.NativeAdRequester, sharing its counter of finished loads.
 */
package com.quanedex.notepat.ads;

import com.quanedex.notepat.settings.AppConfigParam;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.ObservableEmitter;

class NativeAdLoadListener extends AdListener {
    final NativeAdLoader.NativeAdRequester requester;
    final ObservableEmitter emitter;
    final AtomicInteger loadFinishedCount;
    final int count;

    NativeAdLoadListener(NativeAdLoader.NativeAdRequester requester, ObservableEmitter emitter, AtomicInteger loadFinishedCount, int count) {
        this.requester = requester;
        this.emitter = emitter;
        this.loadFinishedCount = loadFinishedCount;
        this.count = count;
    }

    @Override
    public void onAdClicked() {
        super.onAdClicked();
        // A click blocks further ads for NATIVE_AD_AFTER_CLICK_WAIT_MS through the shared
        // cooldown.
        requester.blockTimestamp.startCooldown(requester.config.getLong(AppConfigParam.NATIVE_AD_AFTER_CLICK_WAIT_MS));
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        super.onAdFailedToLoad(error);
        // The error and its analytics event are sent only when emitter.isDisposed() is false, the same
        // check that guards completion.
        if (!emitter.isDisposed()) {
            emitter.onError(new AdNetworkException(
                    "[AdSrv]crNtAdLd",
                    error.getCode()));
            requester.logLoadError(requester.context, error);
        }

        // Failures count as finished loads. After onError the RxJava emitter reports disposed, so
        // completion is skipped and AdBufferedLoader.loadAds queues one error for each ad not yet
        // delivered.
        if (loadFinishedCount.incrementAndGet() >= count
                && !emitter.isDisposed()) {
            emitter.onComplete();
        }
    }
}
