/*
 * Wraps one AdMob interstitial slot in RxJava Completables. load() sends a request, and
 * InterstitialLoadListener stores the returned ad in the interstitialAd field. show() displays
 * that stored ad and finishes when the user dismisses it or when it fails to show. The field is
 * the only shared state: non-null means loaded, and both full-screen outcomes set it back to null,
 * so every show needs a completed load before it. The work inside each Completable starts only on
 * subscription, and each subscription sends its own request or shows the ad again.
 */
package app.ads.impl;

import adnetwork.AdDefaults;
import adnetwork.InterstitialAdapter;
import logging.Logger2;

import androidx.appcompat.app.AppCompatActivity;

import com.quanedex.notepat.ads.AdNetworkException;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class AdMobInterstitial implements InterstitialAdapter {
    /**
     * Package-private so InterstitialLoadListener can write it. Non-null exactly while an ad is
     * ready to show.
     */
    InterstitialAd interstitialAd;
    private final String adUnitId;
    private final Logger2 logger;

    public AdMobInterstitial(String adUnitId, Logger2 logger) {
        this.adUnitId = adUnitId;
        this.logger = logger;
    }

    private FullScreenContentCallback createFullScreenCallback(CompletableEmitter callback) {
        return new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                // Cleared before onComplete, so a subscriber that reloads when the ad closes
                // already sees isLoaded() as false.
                AdMobInterstitial.this.interstitialAd = null;
                callback.onComplete();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                AdMobInterstitial.this.interstitialAd = null;
                // A failed show also drops the ad. The emitted error carries the SDK message and
                // code, so the caller must load again before retrying.
                String message = String.format("Error showing AdMob interstitial ad, %s", adError.getMessage());
                AdNetworkException ane = new AdNetworkException(message, adError.getCode());
                callback.onError(ane);
            }
        };
    }

    @Override
    public Completable show(AppCompatActivity activity) {
        return Completable.create((callback) -> {
            // Checked when the Completable is subscribed, not when show() is called. Subscribing
            // before load completes gives IllegalStateException.
            if (this.isLoaded()) {
                this.interstitialAd.setFullScreenContentCallback(this.createFullScreenCallback(callback));
                this.interstitialAd.show(activity);
            } else {
                callback.onError(new IllegalStateException("AdMob interstitial ad is not loaded"));
            }

        });
    }

    @Override
    public boolean isLoaded() {
        return this.interstitialAd != null;
    }

    @Override
    public boolean isEligible() {
        return AdDefaults.isEligible(this);
    }

    @Override
    public Completable load(AppCompatActivity activity) {
        // The request is sent on the Android main thread whatever thread subscribes. Completion or
        // error comes later from InterstitialLoadListener.
        return Completable.create((callback) -> {
            AdRequest adRequest = AdsProvider.buildAdRequest();
            InterstitialAd.load(activity, this.adUnitId, adRequest, new InterstitialLoadListener(this, callback));
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Bridges the SDK load callback to the emitter of one load() subscription and writes the
     * result into its owner.
     */
    static class InterstitialLoadListener extends InterstitialAdLoadCallback {
        final CompletableEmitter callback;
        final AdMobInterstitial owner;

        InterstitialLoadListener(AdMobInterstitial owner, CompletableEmitter callback) {
            this.owner = owner;
            this.callback = callback;
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            String errMsg = String.format("Error loading AdMob interstitial ad, %s", loadAdError.getMessage());
            AdNetworkException ane = new AdNetworkException(errMsg, loadAdError.getCode());
            this.callback.onError(ane);
            // The error is emitted first and the field is cleared after, so for that moment
            // isLoaded() can still report an earlier ad.
            this.owner.interstitialAd = null;
        }

        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            super.onAdLoaded(interstitialAd);
            this.owner.interstitialAd = interstitialAd;
            this.callback.onComplete();
        }
    }
}
