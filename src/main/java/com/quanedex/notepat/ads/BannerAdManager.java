/*
 * Shows one banner in the top banner area of a MainActivity. init reads the consent form, creates
 * the analytics reporter and, when banners may appear, makes the area visible and registers
 * loadBanner through AdService.setAdListener. loadBanner checks eligibility again, creates the
 * adapter, sizes the layout and sets the listener, then starts the load if the top banner type is
 * enabled. The listener attaches the view on success and hides the area on a configured error. It
 * also starts the internal AdService cooldown after a click, an open or a failure.
 */
package com.quanedex.notepat.ads;

import app.config.ConfigSource;
import app.core.AppComponents;
import logging.Logger2;
import app.support.AppUtils;
import app.support.ViewUtils;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import adnetwork.AdCallback;
import adnetwork.AdError2;
import adnetwork.AdNetworkAdapter;
import adnetwork.AnalyticsReporter;
import consent.ConsentForm;

import com.quanedex.notepat.MainActivity;
import com.quanedex.notepat.R;
import com.quanedex.notepat.settings.AppConfigParam;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Delegate for displaying banner ads.
 */
public class BannerAdManager {
    private final FirebaseAnalytics analytics;
    private final Logger2 logger;
    private final ConfigSource config;

    private AdService adService;
    /**
     * Set by init; setBannerVisible(true) reads its summary text, so init must run first.
     */
    private ConsentForm consent;
    private MainActivity activity;
    /**
     * Null until loadBanner creates it; the lifecycle methods forward to it only after that.
     */
    private AdNetworkAdapter bannerView;
    /**
     * Created in init and used by the listener and by onPause and onResume, so init must run
     * before a banner is loaded.
     */
    private AnalyticsReporter analyticsReporter;

    public BannerAdManager(MainActivity activity,
                           AdService adService,
                           Logger2 logger) {
        this.activity = activity;
        this.adService = adService;
        this.logger = logger;
        this.config = AppComponents.getInstance(activity).getAdConfig();
        this.analytics = FirebaseAnalytics.getInstance(activity);
    }

    private void attachBannerView(int viewId) {
        LinearLayout bannerLayout = (LinearLayout) activity.findViewById(viewId);
        if (bannerLayout != null) {
            // A view that already has a parent is not added again, since Android rejects adding a
            // child that has one, so repeated onAdLoaded calls leave a single banner.
            if (bannerView != null
                    && bannerView.getView() != null
                    && bannerView.getView()
                    .getParent() == null) {
                bannerLayout.setVisibility(View.VISIBLE);
                bannerLayout.addView(bannerView.getView());
            }
        }
    }

    private AdCallback createBannerListener() {
        return new AdCallback() {
            @Override
            public void onAdClicked() {
                // A click or open blocks further ads for BANNER_AD_AFTER_CLICK_WAIT_MS through
                // AdService.isAdBlockActive, which init and the interstitial checks consult.
                adService.getInternalBlockTimestamp()
                        .startCooldown(config.getLong(AppConfigParam.BANNER_AD_AFTER_CLICK_WAIT_MS));
                logEvent("clicked");
            }

            @Override
            public void onAdFailedToLoad(AdError2 error) {
                View bannerContainer = activity.findViewById(R.id.fragment_banner_layout);
                View bannerProgress = activity.findViewById(R.id.fragment_banner_progress);
                boolean hide = config.getBoolean(AppConfigParam.HIDE_BANNER_ON_ERROR);
                // Hiding needs both views present and HIDE_BANNER_ON_ERROR set; the error cooldown
                // starts either way.
                if (bannerContainer != null && bannerProgress != null && hide) {
                    bannerContainer.setVisibility(View.GONE);
                    bannerProgress.setVisibility(View.GONE);
                }
                adService.getInternalBlockTimestamp()
                        .startCooldown(config.getLong(AppConfigParam.BANNER_AD_AFTER_ERROR_WAIT_MS));
                analyticsReporter.reportError(error);
                logger.log("[AdBaPrFr] onAdMoAdFaToLo, " + error);
            }

            @Override
            public void onAdLoaded() {
                View progressBar = activity.findViewById(R.id.fragment_banner_placeholder);
                progressBar.setVisibility(View.GONE);
                attachBannerView(R.id.fragment_banner_ad_container);
                analyticsReporter.reportLoaded();
            }

            @Override
            public void onAdOpened() {
                adService.getInternalBlockTimestamp()
                        .startCooldown(config.getLong(AppConfigParam.BANNER_AD_AFTER_CLICK_WAIT_MS));
                logEvent("opened");
            }
        };
    }

    private void logEvent(String type) {
        try {
            Bundle bundle = new Bundle();
            // Reports the event type under fixed event and key names; any failure is only logged.
            bundle.putString("tajp", type);
            analytics.logEvent("rekl_evnt", bundle);
            logger.log("[AdBaFr] adCl");
        } catch (Exception e) {
            logger.log("[AdBaFr] loAdEv " + e);
        }
    }

    private void loadBanner(MainActivity activity) {
        // Checked again because this runs later, from the network's callback.
        // shouldShowInterstitial also rules out the DUMMY network and too few notes, and large
        // landscape screens get no banner.
        boolean adEligible = AppUtils.isFeatureEnabled(activity)
                && adService.isAdsInitialized()
                && adService.shouldShowInterstitial(activity)
                && !ViewUtils.isLargeLandscape(activity);

        if (adEligible) {
            bannerView = adService.getBannerView(this.activity);
            updateBannerHeight(bannerView);
            bannerView.setListener(createBannerListener());
            // The adapter and listener are set up even when the top banner type is off, but only
            // this branch loads the banner.
            if (adService.isAdTypeShown(AdService.AdType.BANNER_TOP_AD)) {
                analyticsReporter.startLoad();
                bannerView.load();
            }
        }
    }

    private void updateBannerHeight(AdNetworkAdapter finalBannerView) {
        LinearLayout bannerLayout = (LinearLayout) activity.findViewById(R.id.fragment_banner_layout);
        // Does nothing without the layout or an adapter, so the call made through init, before any
        // adapter exists, leaves the height unchanged.
        if (bannerLayout != null && finalBannerView != null) {
            ViewGroup.LayoutParams params = bannerLayout.getLayoutParams();
            if (params != null) {
                params.height = finalBannerView.getAdHeight(activity);
                bannerLayout.setLayoutParams(params);
            }
        }
    }

    public void init() {
        consent = adService.getConsentForm(activity);
        analyticsReporter = new AnalyticsReporter((s, bundle) -> analytics.logEvent(s, bundle));

        // Needs the feature flag and the top banner type, with no paid or internal block active
        // and no large landscape screen.
        boolean shouldInitialize = AppUtils.isFeatureEnabled(activity)
                && adService.isAdTypeShown(AdService.AdType.BANNER_TOP_AD)
                && !adService.isAdBlockActive()
                && !ViewUtils.isLargeLandscape(activity);

        if (shouldInitialize) {
            setBannerVisible(true);
            // The banner load waits for the network's start (after the consent step), at once
            // when it has started already.
            adService.setAdListener(() -> loadBanner(activity));
        }
    }

    public void onDestroy() {
        if (bannerView != null) bannerView.onDestroy();
    }

    public void onPause() {
        // Testing bannerView covers analyticsReporter as well, since init creates the reporter
        // before any banner exists.
        if (bannerView != null) {
            bannerView.onPause();
            analyticsReporter.pause();
        }
    }

    public void onResume() {
        if (bannerView != null) {
            bannerView.onResume();
            analyticsReporter.resume();
        }
    }

    public void setBannerVisible(boolean value) {
        int visibility = value ? View.VISIBLE : View.GONE;

        LinearLayout bannerLayout = (LinearLayout) activity.findViewById(R.id.fragment_banner_layout);
        if (bannerLayout != null) {
            bannerLayout.setVisibility(visibility);
            // Only showing sets the height and the ad text from the consent summary; hiding just
            // changes the visibility of the area and its progress view.
            if (value) {
                updateBannerHeight(bannerView);
                TextView bannerDescription = (TextView) activity.findViewById(R.id.ad_text);
                if (bannerDescription != null) {
                    bannerDescription.setText(consent.getSummary().getText());
                }
            }
        }

        View progressBar = activity.findViewById(R.id.fragment_banner_progress);
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }
}
