/*
 * Loads and shows an InMobi full-screen interstitial as an Rx Completable. The SDK listener
 * reports load results asynchronously, so it drops each result into a blocking queue. load()
 * starts the request on the main thread, then waits on an io thread for the next queued item and
 * turns it into completion or an error. show() displays an ad only when one is ready, and
 * completes without waiting for the ad to close.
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

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import adnetwork.AdDefaults;
import adnetwork.InterstitialAdapter;

import io.reactivex.Completable;

public class InMobiInterstitialAd implements InterstitialAdapter {

    private final InMobiInterstitial interstitial;
    // Load results from the SDK listener, taken by load()
    private final BlockingQueue eventQueue = new ArrayBlockingQueue(10);
    private final Logger2 logger;


    InMobiInterstitialAd(Context context, long adUnitId, Logger2 logger) {
        this.logger = logger;
        interstitial = new InMobiInterstitial(context, adUnitId, new InterstitialAdEventListener() {
            @Override
            public void onAdLoadSucceeded(@NonNull InMobiInterstitial inMobiInterstitial, @NonNull AdMetaInfo adMetaInfo) {
                super.onAdLoadSucceeded(inMobiInterstitial, adMetaInfo);
                try {
                    // The type of the queued object tells load() the outcome; AdMetaInfo means
                    // success.
                    eventQueue.offer(adMetaInfo);
                } catch (Exception e) {
                    logger.log("[InMoInAd] onAdLoSu, ex=" + e);
                    // An exception here is queued in place of the result, so load() fails with it
                    // instead of waiting out its timeout.
                    eventQueue.offer(e);
                }
            }

            @Override
            public void onAdLoadFailed(@NonNull InMobiInterstitial inMobiInterstitial, @NonNull InMobiAdRequestStatus inMobiAdRequestStatus) {
                super.onAdLoadFailed(inMobiInterstitial, inMobiAdRequestStatus);
                try {
                    // A failure status is queued as-is; load() turns it into an AdNetworkException
                    // with the mapped code.
                    eventQueue.offer(inMobiAdRequestStatus);
                } catch (Exception e) {
                    logger.log("[InMoInAd] onAdLoFa, ex=" + e);
                    eventQueue.offer(e);
                }
            }

            @Override
            public void onAdDismissed(@NonNull InMobiInterstitial inMobiInterstitial) {
                super.onAdDismissed(inMobiInterstitial);
            }

            @Override
            public void onAdDisplayFailed(@NonNull InMobiInterstitial inMobiInterstitial) {
                super.onAdDisplayFailed(inMobiInterstitial);
            }

            @Override
            public void onAdWillDisplay(@NonNull InMobiInterstitial inMobiInterstitial) {
                super.onAdWillDisplay(inMobiInterstitial);
            }
        });
    }

    @Override
    public Completable show(AppCompatActivity activity) {
        return Completable.fromAction(() -> {
            // When no ad is ready, the Completable still completes and shows nothing.
            if(isLoaded())
                interstitial.show();
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public boolean isLoaded() {
        return interstitial.isReady();
    }

    @Override
    public boolean isEligible() {
        // Eligibility follows the shared defaults for interstitial adapters, applied to this
        // adapter.
        return AdDefaults.isEligible(this);
    }

    @Override
    public Completable load(AppCompatActivity activity) {
        // The 10 second timeout covers the load request call and, separately, the wait on the
        // queue below.
        return Completable.fromAction(() -> {
                    // A result left by a load that timed out belongs to no later load.
                    eventQueue.clear();
                    // The request goes out on the main thread because of subscribeOn below. The
                    // wait runs afterwards on io, so poll() never blocks the main thread.
                    interstitial.load();
                })
                .timeout(10_000L, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .andThen(Completable.create(emitter -> {
                    // poll() waits up to 10 seconds until the listener queues a result; one
                    // result is consumed per load.
                    Object evt = eventQueue.poll(10_000L, TimeUnit.MILLISECONDS);
                    // evt is null only when poll ran out its 10 seconds.
                    if(evt == null) {
                        emitter.onError(new TimeoutException("InMobi interstitial load result not received"));
                    }
                    else if(evt instanceof AdMetaInfo) {
                        emitter.onComplete();
                    }
                    else if(evt instanceof InMobiAdRequestStatus) {
                        InMobiAdRequestStatus errorInfo = (InMobiAdRequestStatus)evt;
                        // The message keeps the SDK's text after the fixed prefix, and the code
                        // comes from the mediation helper.
                        emitter.onError(new AdNetworkException("Error loading InMobi interstitial ad, " + errorInfo.getMessage(), InMobiAdapterUtils.getMediationErrorCode(errorInfo)));
                    }
                    else if(evt instanceof Throwable) {
                        Throwable error = (Throwable)evt;
                        // Exceptions queued by the listener's catch blocks surface here unchanged.
                        emitter.onError(error);
                    }
                }));
    }
}
