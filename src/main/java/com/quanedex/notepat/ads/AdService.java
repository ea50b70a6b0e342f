/*
 * Gathers the checks and factories the ad screens use. It builds the configured ad network once,
 * along with two cooldowns and the native ad loader. It decides whether ads may be shown from
 * config flags, consent state, the note count and active cooldowns. Creating banner, interstitial
 * and rewarded adapters, and the consent calls, are passed on to the network object. The internal
 * cooldown is handed to NativeAdLoader and returned to callers such as BannerAdManager, so a click
 * on one ad kind blocks the others through isAdBlockActive.
 */
package com.quanedex.notepat.ads;

import app.config.ConfigSource;
import app.core.AppComponents;
import logging.Logger2;
import app.support.AppUtils;
import app.support.Cooldown;

import android.app.Activity;
import android.content.Context;

import adnetwork.AdNetworkAdapter;
import adnetwork.ConsentManager;
import adnetwork.InterstitialAdapter;
import adnetwork.RewardedAdapter;
import consent.ConsentForm;
import consent.ConsentFormFactory;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.quanedex.notepat.R;
import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.settings.AppConfigParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Service for showing ads.
 */
public class AdService {
    private final adnetwork.AdNetwork adNetwork;
    private final Cooldown paidBlockTimestamp;
    private final Cooldown internalBlockTimestamp;
    private final NativeAdLoader nativeAdLoader;
    private final ConfigSource config;
    private final Logger2 logger;

    public AdService(Context context, ConfigSource config, Logger2 logger) {
        this.config = config;
        this.logger = logger;
        adNetwork = AdNetworkFactory.create(context, config, logger);
        paidBlockTimestamp = new Cooldown(
                PreferenceManager.getDefaultSharedPreferences(context),
                "paidAdBlockEndTimestampMs",
                context.getString(R.string.pref_ad_serialization));
        internalBlockTimestamp = new Cooldown(
                PreferenceManager.getDefaultSharedPreferences(context),
                "internalAdBlockEndTimestampMs",
                context.getString(R.string.pref_ad_serialization));
        // The native loader shares the internal cooldown, so a native ad click that starts it also
        // makes isAdBlockActive true.
        nativeAdLoader = new NativeAdLoader(context, config, internalBlockTimestamp, logger);
    }

    private boolean isConsentSkipped() {
        return config.getBoolean(AppConfigParam.SKIP_CONSENT);
    }

    private boolean hasEnoughNotes(Context context) {
        NoteRepository2 notesController = AppComponents.getInstance(context).getNotesController();
        return hasMinNotes(notesController, config);
    }

    /**
     * Determines whether the user has enough notes to start showing ads.
     */
    private boolean hasMinNotes(NoteRepository2 repo, ConfigSource conf) {
        // A negative minimum turns the check off, and any failure, such as reading the notes, also
        // allows ads. Example: minimum 5 with 3 notes gives false; with 5 notes it gives true.
        try {
            long minNotesNeededForAds = conf.getLong(AppConfigParam.MIN_NOTES_BEFORE_ADS);
            if (minNotesNeededForAds >= 0) {
                return minNotesNeededForAds <= repo.loadNotesMetadata().getAll().size();
            } else {
                return true;
            }
        } catch (Exception e) {
            logger.log("[AdSrv]miNoCr, " + e);
            return true;
        }
    }

    /**
     * @return true if ads are enabled in the config
     */
    public boolean areAdsEnabled() {
        return config.getBoolean(AppConfigParam.ENABLE_ADS);
    }

    /**
     * @return true if a paid or an internal ad block is active and ads should not be shown.
     */
    public boolean isAdBlockActive() {
        return paidBlockTimestamp.isCoolingDown()
                || internalBlockTimestamp.isCoolingDown();
    }

    /**
     * @return true if the consent manager of the ad network is ready.
     */
    public boolean isNetworkReady() {
        return adNetwork.getConsentManager().isReady();
    }

    /**
     * Same checks as any ad, with the DUMMY network counted as unusable; BannerAdManager relies on
     * it too.
     */
    public boolean shouldShowInterstitial(Context context) {
        return canShowAds(context, false);
    }

    /**
     * Determines whether any ads can be shown.
     *
     * @param forScheduleStart true to allow the dummy network as the configured one.
     */
    boolean canShowAds(Context context, boolean forScheduleStart) {
        // With forScheduleStart false, a DUMMY network makes this false, whether DUMMY is
        // configured or used as the fallback for an out-of-range id. Consent counts as given when
        // the manager is ready or SKIP_CONSENT is set.
        boolean enoughNotes = hasEnoughNotes(context);
        boolean networkSet = forScheduleStart
                || AdNetworkFactory.getConfiguredNetwork(config) != AdNetwork.DUMMY;
        ConsentManager consentManager = adNetwork.getConsentManager();
        return areAdsEnabled()
                && networkSet
                && (consentManager.isReady() || isConsentSkipped())
                && enoughNotes;
    }

    public boolean shouldShowNativeAd() {
        // Comes down to: true unless NATIVE_AD_SHOW_LOADED_ONLY is set and no native ad is
        // buffered. Example: flag set and buffer empty gives false; flag clear gives true whatever
        // the buffer holds.
        boolean nativeAdReady = getNativeAdLoader().getLoadedCount() > 0;
        boolean aliveOrPreloadDisabled = !config.getBoolean(AppConfigParam.NATIVE_AD_SHOW_LOADED_ONLY) || nativeAdReady;
        boolean shouldShowWhenLoaded = config.getBoolean(AppConfigParam.NATIVE_AD_SHOW_LOADED_ONLY);
        return aliveOrPreloadDisabled || !shouldShowWhenLoaded;
    }

    public AdNetworkAdapter getBannerView(Activity activity) {
        return adNetwork.createBanner(activity);
    }

    public InterstitialAdapter getInterstitialAd(Context context) {
        return adNetwork.createInterstitial(context);
    }

    public RewardedAdapter getRewardedAd(Context context) {
        return adNetwork.createRewarded(context);
    }

    public AdNetwork getAdNetworkType() {
        return AdNetworkFactory.getConfiguredNetwork(config);
    }

    public adnetwork.AdNetwork getAdNetwork() {
        return adNetwork;
    }

    public ConsentForm getConsentForm(Context context) {
        return ConsentFormFactory.create(context);
    }

    public Cooldown getInternalBlockTimestamp() {
        return internalBlockTimestamp;
    }

    public NativeAdLoader getNativeAdLoader() {
        return nativeAdLoader;
    }

    public List getNoteListAdPositions() {
        String alternativeAdPositionsValue = config.getString(AppConfigParam.NOTE_LIST_NATIVE_AD_POSITIONS);
        return parsePositions(alternativeAdPositionsValue);
    }

    public Cooldown getPaidBlockTimestamp() {
        return paidBlockTimestamp;
    }

    public void showConsent(AppCompatActivity activity) {
        adNetwork.showConsent(activity);
    }

    public boolean isAdsInitialized() {
        return adNetwork.isInitialized();
    }

    public boolean isAdTypeShown(AdService.AdType type) {
        // Each AdType names one power-of-two bit of SHOW_AD_TYPES, so one value can enable several
        // types.
        return config.hasFlag(AppConfigParam.SHOW_AD_TYPES, type.configBit);
    }

    public boolean isPrivacyOptionsRequired() {
        return adNetwork.getConsentManager().isPrivacyOptionsRequired();
    }

    /**
     * Splits on commas and trims each part, so "2, 5,9" gives [2, 5, 9]. Parsing stops at the
     * first bad part and keeps what came before, so "2,x,9" gives [2]. A null string gives an
     * empty list, with the exception logged.
     */
    List parsePositions(String positions) {
        List positionList = new ArrayList();
        try {
            String[] positionValues = positions.split(",");
            for (String pos : positionValues) {
                int position = Integer.valueOf(pos.trim());
                positionList.add(position);
            }
        } catch (Exception e) {
            logger.log(AppUtils.shortStackTrace(e));
        }
        return positionList;
    }

    /**
     * The callback goes to the network; BannerAdManager uses it to start loading its banner.
     */
    public void setAdListener(final Runnable postLoadCallback) {
        adNetwork.setAdListener(postLoadCallback);
    }

    public boolean isNativeAdInErrorWait() {
        // Before any load error the last error time is 0, so the elapsed time is huge and this is
        // false. Example: a wait of 60000 ms with an error 20000 ms ago gives true.
        long waitTime = config.getLong(AppConfigParam.NATIVE_AD_AFTER_ERROR_WAIT_MS);
        long timeSinceLastError = System.currentTimeMillis() - nativeAdLoader.getLastErrorTimeMs();
        return waitTime > timeSinceLastError;
    }

    public io.reactivex.Completable createConsentForm(AppCompatActivity activity) {
        return adNetwork
                .getConsentManager()
                .loadForm(activity);
    }

    /**
     * A type of ad paid by an advertiser.
     */
    public enum AdType {
        /**
         * A paid ad shown at the bottom.
         */
        BANNER_BOTTOM_AD(1),

        /**
         * A paid ad shown at the top.
         */
        BANNER_TOP_AD(2),

        /**
         * A paid native ad.
         */
        NATIVE_AD(4),
        /**
         * A paid ad shown as an activity.
         */
        INTERSTITIAL_AD(8);

        /**
         * The bit of this type in the SHOW_AD_TYPES config value.
         */
        private final int configBit;

        AdType(int configBit) {
            this.configBit = configBit;
        }
    }
}
