/*
 * Builds the AdMob implementations of the app's ad network. Each factory method reads an ad unit
 * id from ConfigSource and returns a fresh banner, interstitial or rewarded wrapper. The
 * constructor builds one ConsentManagerImpl from the UMP consent information and Firebase
 * analytics, and getConsentManager returns that same instance. The ad classes send their requests
 * through buildAdRequest.
 */
package app.ads.impl;

import adnetwork.AdNetwork;
import adnetwork.AdNetworkAdapter;
import adnetwork.ConsentManager;
import adnetwork.InterstitialAdapter;
import adnetwork.RewardedAdapter;
import app.config.ConfigSource;
import logging.Logger2;
import com.quanedex.notepat.utils.functional.Consumer;

import android.app.Activity;
import android.content.Context;

import com.quanedex.notepat.settings.AppConfigParam;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AdsProvider extends AdNetwork {
    private final Logger2 logger;
    private final ConfigSource config;
    private final ConsentManager consentManager;

    public AdsProvider(Context context, ConfigSource config, Logger2 logger) {
        super(logger, config);
        this.config = config;
        this.logger = logger;
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        this.consentManager = new ConsentManagerImpl(consentInformation, analytics, logger);
    }

    /**
     * Plain request with no extras. Banners, interstitials and rewarded ads all request through
     * it, so a change here reaches all three.
     */
    public static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        return builder.build();
    }

    @Override
    public ConsentManager getConsentManager() {
        return this.consentManager;
    }

    @Override
    public InterstitialAdapter createInterstitial(Context context) {
        String adUnitId = this.config.getString(AppConfigParam.INTERSTITIAL_AD_UNIT_ID);
        return new AdMobInterstitial(adUnitId, this.logger);
    }

    @Override
    public RewardedAdapter createRewarded(Context context) {
        String adUnitId = this.config.getString(AppConfigParam.REWARDED_AD_UNIT_ID);
        return new RewardedAdWrapper(adUnitId, this.logger);
    }

    @Override
    public AdNetworkAdapter createBanner(Activity activity) {
        String adUnitId = this.config.getString(AppConfigParam.NOTE_LIST_BANNER_AD_UNIT_ID);
        // This flag decides whether BannerAdView sets its focus setting on the new AdView.
        boolean fixFocusBug = this.config.getBoolean(AppConfigParam.FIX_ADMOB_FOCUS_BUG);
        return new BannerAdView(activity, adUnitId, fixFocusBug);
    }

    @Override
    protected void initialize(Context context, Consumer<Boolean> callback) {
        // Reports true as soon as MobileAds.initialize returns. No completion listener is passed,
        // so callers do not learn when the SDK has finished starting.
        MobileAds.initialize(context);
        callback.accept(true);
    }
}
