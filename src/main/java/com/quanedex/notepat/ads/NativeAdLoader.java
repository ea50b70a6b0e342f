/*
 * Fills the AdBufferedLoader buffer with native ads from the Google Mobile Ads SDK. Each load
 * request builds a fresh NativeAdRequester, whose Observable starts the SDK load when subscribed
 * and emits each ad as it arrives. The stream completes once the requested number of loads have
 * finished. Items expire after an hour or after being shown longer than a configured limit, and
 * expired items have their NativeAd destroyed.
 */
package com.quanedex.notepat.ads;

import app.config.ConfigSource;
import logging.Logger2;
import app.support.Cooldown;

import android.content.Context;
import android.os.Bundle;

import com.quanedex.notepat.settings.AppConfigParam;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;

public class NativeAdLoader extends AdBufferedLoader {
    /**
     * The internal AdService cooldown; clicks on native ads start it.
     */
    private final Cooldown nativeAdBlockTimestamp;
    private final ConfigSource config;
    private final Context context;

    NativeAdLoader(
            Context context,
            ConfigSource config,
            Cooldown nativeAdBlockTimestamp,
            Logger2 logger) {
        super(logger);

        this.context = context;
        this.config = config;
        this.nativeAdBlockTimestamp = nativeAdBlockTimestamp;
    }

    @Override
    protected void destroyItem(BufferedAdItem item) {
        NativeAd itemPayload = (NativeAd) item.getPayload();
        if (itemPayload != null) {
            itemPayload.destroy();
        }
    }

    @Override
    protected void onBufferEmpty() {

    }

    @Override
    protected boolean isExpired(BufferedAdItem item) {
        // Example: with NATIVE_AD_MAX_SHOW_TIME_MS at 30000, an item shown for 31000 ms in total
        // is expired even if it is only minutes old.
        return item.isOlderThanHour()
                || item.getShownDurationMs() > config.getLong(AppConfigParam.NATIVE_AD_MAX_SHOW_TIME_MS);
    }

    @Override
    protected Observable createLoadRequest(int count) {
        // A new requester for each call, so each request has its own AdLoader and counter.
        return new NativeAdLoader.NativeAdRequester(
                context,
                config,
                nativeAdBlockTimestamp,
                logger).loadAds(count);
    }

    static class NativeAdRequester {
        final Context context;
        final ConfigSource config;
        private final Logger2 logger;
        final Cooldown blockTimestamp;
        private AdLoader adLoader;

        NativeAdRequester(Context context,
                          ConfigSource config,
                          Cooldown blockTimestamp, Logger2 logger) {
            this.context = context;
            this.config = config;
            this.blockTimestamp = blockTimestamp;
            this.logger = logger;
        }

        private Observable loadAds(int count) {
            NativeAdRequester requester = this;
            // Nothing is requested until subscription, which AdBufferedLoader.loadAds makes on the
            // io scheduler.
            return Observable.create(emitter -> {
                // counts finished loads, successful or not, to complete after the last one
                AtomicInteger loadFinishedCount = new AtomicInteger(0);
                String nativeAdUnitId = config.getString(AppConfigParam.NOTE_LIST_NATIVE_AD_UNIT_ID);
                requester.adLoader = new AdLoader.Builder(context, nativeAdUnitId)
                        .forNativeAd(ad -> {
                            logger.log("[ObNaLo] crNa(" + count + ") " + ad);
                            if (!emitter.isDisposed()) {
                                emitter.onNext(ad);
                            }

                            // Example: with count 3 and no failures, the third ad completes the
                            // stream.
                            if (loadFinishedCount.incrementAndGet() >= count
                                    && !emitter.isDisposed()) {
                                emitter.onComplete();
                            }
                        }).withAdListener(new NativeAdLoadListener(requester, emitter, loadFinishedCount, count)).build();

                AdRequest.Builder requestBuilder = new AdRequest.Builder();
                AdRequest adRequest = requestBuilder.build();

                // A single ad uses loadAd; larger counts ask the SDK for that many ads in one
                // loadAds call.
                if (count == 1)
                    requester.adLoader.loadAd(adRequest);
                else
                    requester.adLoader.loadAds(adRequest, count);
            });
        }

        /**
         * Logs an analytics event that carries only the SDK error code.
         */
        final void logLoadError(Context context, LoadAdError error) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();
            params.putInt("err_code", error.getCode());
            firebaseAnalytics.logEvent("nat_ad_err", params);
        }
    }
}
