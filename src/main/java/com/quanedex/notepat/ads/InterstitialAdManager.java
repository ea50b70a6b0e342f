package com.quanedex.notepat.ads;

import app.ads.impl.BannerAdView;
import app.core.AppComponents;
import logging.Logger2;
import app.support.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import adnetwork.InterstitialAdapter;
import consent.ConsentForm;
import consent.IntervalConfig;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.quanedex.notepat.R;
import com.quanedex.notepat.ui.fragments.ProgressBarDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

/**
 * Delegate for presenting interstitial ads.
 */
public class InterstitialAdManager {

    private final AdService adService;
    private final InterstitialAdapter adProvider;
    private final Logger2 logger;
    private final FirebaseAnalytics analytics;
    private final IntervalConfig intervalConfig;
    private final SharedPreferences prefs;
    private long lastShownTimestamp;
    private long sessionStartTime;
    private Disposable currentAd;

    public InterstitialAdManager(Context context) {
        adService = AppComponents.getInstance(context).getAdService();
        adProvider = adService.getInterstitialAd(context);
        logger = AppComponents.getInstance(context).getDataCache();
        analytics = FirebaseAnalytics.getInstance(context);
        ConsentForm consentForm = adService.getConsentForm(context);
        intervalConfig = consentForm.getIntervalConfig();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read here and defaults to 0, so the very first show passes the minimum interval.
        // showAd updates it together with prefs.
        lastShownTimestamp = prefs.getLong("lstIntrSho", 0);
        sessionStartTime = System.currentTimeMillis();
    }

    private Completable loadAd(AppCompatActivity activity) {
        // No adapter or an already loaded ad gives Completable.complete() and shows no progress dialog.
        if (adProvider == null || adProvider.isLoaded()) {
            return Completable.complete();
        }
        return Completable.fromObservable(
                ProgressBarDialogFragment.show(
                        activity,
                        adProvider.load(activity).toObservable(),
                        activity.getString(R.string.admob_screen_ad_title)))
                .timeout(10000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Determines whether an interstitial ad can be shown.
     *
     * @param context underlying activity context.
     * @return true if ads should be shown according to app settings and consent.
     */
    public boolean canShow(Context context) {
        // Any exception in these checks gives false. The interval checks run first and
        // short-circuit the calls to adService.
        try {
            return AppUtils.isFeatureEnabled(context)
                    && isMinIntervalPassed()
                    && hasIntervalPassed()
                    && adService.isAdsInitialized()
                    && adService.shouldShowInterstitial(context)
                    && adService.isAdTypeShown(AdService.AdType.INTERSTITIAL_AD)
                    && !adService.isAdBlockActive();
        } catch (Exception e) {
            logger.log("[NoInHa] canSho, " + e);
        }
        return false;
    }

    public long getMinIntervalMs() {
        return intervalConfig.getMinIntervalMs();
    }

    public long getMaxIntervalMs() {
        return intervalConfig.getMaxIntervalMs();
    }

    boolean isMinIntervalPassed() {
        long timeSinceLastAdInCurrentSession = System.currentTimeMillis() - lastShownTimestamp;
        // Example: minimum 60000 with the last show 30000 ms ago gives false.
        return timeSinceLastAdInCurrentSession >= getMinIntervalMs();
    }

    private boolean hasIntervalPassed() {
        long timeSinceLastAdInCurrentSession = System.currentTimeMillis() - sessionStartTime;
        // Measured from the session start, not from the last show, so resetSessionTimer restarts
        // this wait.
        return timeSinceLastAdInCurrentSession >= getMaxIntervalMs();
    }

    /**
     * Displays an interstitial ad, if one is loaded, and stores the time it was shown.
     *
     * @param activity         an activity capable of handling interstitial ad.
     * @param showAdCompleted  optional callback. Fired after the interstitial is completed or has failed.
     */
    public void showAd(AppCompatActivity activity,
                       Runnable showAdCompleted) {
        try {
            // With no adapter the callback fires at once. If the setup below throws, the exception
            // is only logged and the callback is not fired.
            if (adProvider != null) {
                SharedPreferences prefs = this.prefs;
                InterstitialAdManager self = this;
                currentAd = loadAd(activity)
                        .andThen(Single.fromCallable(adProvider::isEligible))
                        .flatMapCompletable(ready -> {
                            // A destroyed activity gets no ad, even when one is available.
                            boolean canExecute = ready && !activity.isDestroyed();
                            if (canExecute) {
                                return self.adProvider.show(activity)
                                        .doOnComplete(() -> {
                                            // The show time is stored only when an ad was shown,
                                            // never on the error path.
                                            lastShownTimestamp = System.currentTimeMillis();
                                            prefs.edit().putLong("lstIntrSho", lastShownTimestamp).apply();
                                        });
                            } else {
                                return Completable.complete();
                            }
                        })
                        .subscribe(
                                () -> {
                                    logger.log("[NoInHa] shoIntOnClo");
                                    if (showAdCompleted != null) showAdCompleted.run();
                                },
                                error -> {
                                    logger.log("[NoInHa] shoIntOnClo, err, " + error);
                                    if (analytics != null) {
                                        Bundle bundle = new Bundle();
                                        // Falls back to "err_msg" when the error or its
                                        // abbreviated message is null or empty.
                                        String errorMessage = error != null
                                                ? BannerAdView.abbreviateMessage(error.getMessage())
                                                : null;
                                        if (TextUtils.isEmpty(errorMessage)) {
                                            errorMessage = "err_msg";
                                        }
                                        bundle.putString("intrstl_err_cause", errorMessage);
                                        analytics.logEvent("intrstl_err", bundle);
                                    }
                                    if (showAdCompleted != null) showAdCompleted.run();
                                }
                        );
            } else if (showAdCompleted != null) showAdCompleted.run();
        } catch (Exception e) {
            logger.log("[NoInHa] loadAndShow, " + e);
        }
    }

    /**
     * Disposes the pending show subscription, if any.
     */
    public void releaseAd() {
        // Kept in currentAd so a pending show can be cancelled here.
        if (currentAd != null && !currentAd.isDisposed()) {
            currentAd.dispose();
        }
    }

    /**
     * Restart the timer indicating how long the user is using the application without ads.
     */
    public void resetSessionTimer() {
        sessionStartTime = System.currentTimeMillis();
    }
}
