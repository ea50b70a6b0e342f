/*
 * Wraps one AdMob rewarded ad in RxJava types. load() resets the flags and requests an ad;
 * RewardedLoadListener stores the ad and sets loaded. show() returns a Single: true when the
 * reward callback runs, false when the ad is dismissed first. A Single keeps only its first
 * success, so a reward earned before dismissal still reaches the subscriber as true. The
 * rewardedAd, loaded and rewarded fields are shared by the wrapper, its callbacks and the
 * listener, so show() needs a completed load before it.
 */
package app.ads.impl;

import adnetwork.RewardedAdapter;
import adnetwork.RewardedDefaults;
import logging.Logger2;

import androidx.appcompat.app.AppCompatActivity;

import com.quanedex.notepat.ads.AdNetworkException;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import android.content.Context;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;

public class RewardedAdWrapper implements RewardedAdapter {
    RewardedAd rewardedAd;
    /**
     * Set to true only by onAdLoaded. It is reset when a load starts and when the ad is dismissed.
     */
    boolean loaded;
    private boolean rewarded = false;
    private final String adUnitId;
    private final Logger2 logger;

    /**
     * Package-private, so instances come from AdsProvider.createRewarded.
     */
    RewardedAdWrapper(String adUnitId, Logger2 logger) {
        this.adUnitId = adUnitId;
        this.logger = logger;
    }

    private FullScreenContentCallback createFullScreenCallback(SingleEmitter<Boolean> emitter) {
        return new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                RewardedAdWrapper.this.rewardedAd = null;
                RewardedAdWrapper.this.loaded = false;
                // After dismissal isRewarded() returns false again, even if a reward was earned
                // during this show.
                RewardedAdWrapper.this.rewarded = false;
                emitter.onSuccess(false);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                String errMsg = String.format("Error showing AdMob rewarded ad, %s", adError.getMessage());
                // A failed show does not clear the ad or the loaded flag, so isLoaded() stays
                // true.
                emitter.onError(new AdNetworkException(errMsg, adError.getCode()));
            }
        };
    }

    @Override
    public Single<Boolean> show(AppCompatActivity activity) {
        return Single.<Boolean>create((emitter) -> {
            this.rewardedAd.setFullScreenContentCallback(this.createFullScreenCallback(emitter));
            this.rewardedAd.show(activity, (rewardItem) -> {
                this.logger.log("[AdMoReViAd] show, tp=" + rewardItem.getType() + " amnt=" + rewardItem.getAmount());
                // The flag is set before emitting, so a subscriber that reacts to true sees
                // isRewarded() as true.
                this.rewarded = true;
                emitter.onSuccess(true);
            });
        });
    }

    @Override
    public boolean isLoaded() {
        return this.loaded;
    }

    @Override
    public boolean isEligible() {
        return RewardedDefaults.isEligible(this);
    }

    @Override
    public Completable load(Context context) {
        return Completable.create((callback) -> {
            // The flags are cleared at subscription before the request, so a failed load leaves
            // isLoaded() false.
            this.loaded = false;
            this.rewarded = false;
            AdRequest adRequest = AdsProvider.buildAdRequest();
            RewardedAd.load(context, this.adUnitId, adRequest, new RewardedLoadListener(this, callback));
        });
    }

    @Override
    public boolean isRewarded() {
        return this.rewarded;
    }

    static class RewardedLoadListener extends RewardedAdLoadCallback {
        final CompletableEmitter callback;
        final RewardedAdWrapper owner;

        RewardedLoadListener(RewardedAdWrapper owner, CompletableEmitter callback) {
            this.owner = owner;
            this.callback = callback;
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            String errMsg = String.format("Error loading AdMob rewarded ad, %s", loadAdError.getMessage());
            AdNetworkException ane = new AdNetworkException(errMsg, loadAdError.getCode());
            // Only emits the error. The owner's flags were already cleared when the load started.
            this.callback.onError(ane);
        }

        @Override
        public void onAdLoaded(RewardedAd rewardedAd) {
            super.onAdLoaded(rewardedAd);
            this.owner.rewardedAd = rewardedAd;
            this.owner.loaded = true;
            this.callback.onComplete();
        }
    }
}
