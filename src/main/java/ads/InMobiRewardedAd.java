/*
 * Loads and shows an InMobi rewarded ad through the SDK's InMobiInterstitial class, bridging
 * listener callbacks to Rx with two blocking queues. load() clears old results, starts the request
 * on the main thread, and waits on an io thread for the load outcome from eventQueue. show()
 * displays the ad, then waits on io up to 90 seconds for an unlocked reward from rewardQueue and
 * succeeds with true. Each load resets rewardGranted, the reward callback sets it, and
 * isRewarded() reads it.
 */
package ads;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import logging.Logger2;

import com.quanedex.notepat.ads.AdNetworkException;
import com.google.ads.mediation.inmobi.InMobiAdapterUtils;
import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import adnetwork.RewardedAdapter;
import adnetwork.RewardedDefaults;

import io.reactivex.Completable;
import io.reactivex.Single;

public class InMobiRewardedAd implements RewardedAdapter {

    private final InMobiInterstitial interstitial;
    // Load results from the SDK listener, taken by load()
    private final BlockingQueue eventQueue = new ArrayBlockingQueue(10);
    // Reward results from the SDK listener, taken by show()
    private final BlockingQueue rewardQueue = new ArrayBlockingQueue(10);
    private final Logger2 logger;

    /**
     * Written by the SDK listener and by load(); it becomes true once a reward is unlocked for the
     * ad loaded last.
     */
    private boolean rewardGranted;

    InMobiRewardedAd(Context context, long adUnitId, Logger2 logger) {
        this.logger = logger;
        interstitial = new InMobiInterstitial(context, adUnitId, new InterstitialAdEventListener() {
            @Override
            public void onAdLoadSucceeded(@NonNull InMobiInterstitial inMobiInterstitial, @NonNull AdMetaInfo adMetaInfo) {
                super.onAdLoadSucceeded(inMobiInterstitial, adMetaInfo);
                try {
                    eventQueue.offer(adMetaInfo);
                } catch (Exception e) {
                    logger.log("[InMoReViAd] onAdLoSu, ex=" + e);
                    // The exception is queued in place of the result, so load() fails at once
                    // instead of at its 10 second timeout.
                    eventQueue.offer(e);
                }
            }

            @Override
            public void onAdLoadFailed(@NonNull InMobiInterstitial inMobiInterstitial, @NonNull InMobiAdRequestStatus inMobiAdRequestStatus) {
                super.onAdLoadFailed(inMobiInterstitial, inMobiAdRequestStatus);
                try {
                    eventQueue.offer(inMobiAdRequestStatus);
                } catch (Exception e) {
                    logger.log("[InMoReViAd] onAdLoFa, ex=" + e);
                    eventQueue.offer(e);
                }
            }

            @Override
            public void onRewardsUnlocked(@NonNull InMobiInterstitial inMobiInterstitial, @NonNull Map<Object, Object> map) {
                super.onRewardsUnlocked(inMobiInterstitial, map);
                try {
                    // offer returns false when the queue already holds 10 entries; that outcome
                    // only reaches the log, and rewardGranted is still set.
                    boolean added = rewardQueue.offer(map);
                    rewardGranted = true;
                    logger.log("[InMoReViAd] onRewUnlkd isRewAdded=" + added + " map=" + map);
                } catch (Exception e) {
                    logger.log("[InMoReViAd] onRewUnlkd, ex=" + e);
                    // Reached when offer or logging throws. The exception is then queued for
                    // show(), possibly after the map was already queued.
                    rewardQueue.offer(e);
                }
            }
        });
    }

    @Override
    public Single<Boolean> show(final AppCompatActivity activity) {
        // As in load(), the 90 second timeout covers the wait for a reward; with no reward
        // queued in that time show() fails with a timeout.
        return Completable.fromAction(() -> {
                    // A reward that came after an earlier show timed out belongs to that show.
                    rewardQueue.clear();
                    // show() runs on the main thread, and the 90 second wait below starts only
                    // after this call returns.
                    interstitial.show();
                }).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .andThen(Single.<Boolean>create(emitter -> {
                    // Blocks the io thread, not the main thread, until the reward callback queues
                    // a map.
                    Object evt = rewardQueue.poll(90L, TimeUnit.SECONDS);
                    if(evt == null) {
                        emitter.onError(new TimeoutException());
                    }
                    if(evt instanceof Map) {
                        // The map's contents are not read; any unlocked reward counts as true.
                        emitter.onSuccess(true);
                    }
                    else if(evt instanceof Throwable) {
                        emitter.onError((Throwable)evt);
                    }
                }));
    }

    @Override
    public boolean isLoaded() {
        // show() does not check this itself, unlike the interstitial adapter.
        return interstitial.isReady();
    }

    @Override
    public boolean isEligible() {
        return RewardedDefaults.isEligible(this);
    }

    @Override
    public Completable load(Context context) {
        return Completable.fromAction(() -> {
                    // Reset before the request, so a reward from an earlier ad does not make
                    // isRewarded() true for this one.
                    rewardGranted = false;
                    eventQueue.clear();
                    interstitial.load();
                })
                .timeout(10_000L, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .andThen(Completable.create(emitter -> {
                    // Waits up to 10 seconds on io for the load outcome; one item is taken per
                    // load.
                    Object evt = eventQueue.poll(10_000L, TimeUnit.MILLISECONDS);
                    if(evt == null) {
                        emitter.onError(new TimeoutException());
                    }
                    if(evt instanceof AdMetaInfo) {
                        emitter.onComplete();
                    }
                    else if(evt instanceof InMobiAdRequestStatus) {
                        InMobiAdRequestStatus errorInfo = (InMobiAdRequestStatus)evt;
                        // The error has the same shape as the interstitial one: the fixed prefix
                        // plus the status message, with the mediation code.
                        emitter.onError(new AdNetworkException("Error loading InMobi rewarded ad, " + errorInfo.getMessage(), InMobiAdapterUtils.getMediationErrorCode(errorInfo)));
                    }
                    else if(evt instanceof Throwable) {
                        Throwable error = (Throwable)evt;
                        emitter.onError(error);
                    }
                }));
    }

    @Override
    public boolean isRewarded() {
        // Reads the flag without the queues, so it can report a reward even when show() timed out
        // before the callback arrived.
        return rewardGranted;
    }
}
