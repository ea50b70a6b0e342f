/*
 * Builds InMobi ad objects for the app's ad layer from config values read once at construction.
 * The constructor reads the banner, rewarded and interstitial unit ids and the account id. It also
 * creates a consent manager over the platform consent information and Firebase Analytics. The
 * factory methods hand the stored ids to new adapters, and initialize starts the InMobi SDK with
 * the account id and reports success through the callback.
 */
package ads;

import android.app.Activity;
import android.content.Context;

import app.ads.impl.ConsentManagerImpl;
import app.config.ConfigSource;
import adnetwork.ConsentManager;

import logging.Logger2;

import com.quanedex.notepat.settings.AppConfigParam;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.inmobi.sdk.InMobiSdk;

import com.quanedex.notepat.utils.functional.Consumer;

import adnetwork.AdNetwork;
import adnetwork.AdNetworkAdapter;
import adnetwork.InterstitialAdapter;
import adnetwork.RewardedAdapter;

import org.json.JSONObject;

import com.google.android.ump.UserMessagingPlatform;

public class InMobiAdNetwork extends AdNetwork {

    private final long bannerAdUnitId;
    private final long rewardedAdUnitId;
    private final long interstitialAdUnitId;
    private final String accountId;
    private final ConsentManager consentManager;

    public InMobiAdNetwork(Context context, ConfigSource config, Logger2 logger) {
        super(logger, config);
        // The ids are read only here into final fields, so a config change reaches new adapters
        // only after a new network object is built.
        bannerAdUnitId = config.getLong(AppConfigParam.NOTE_LIST_BANNER_AD_UNIT_ID);
        rewardedAdUnitId = config.getLong(AppConfigParam.REWARDED_AD_UNIT_ID);
        interstitialAdUnitId = config.getLong(AppConfigParam.INTERSTITIAL_AD_UNIT_ID);
        accountId = config.getString(AppConfigParam.AD_NETWORK_ACCOUNT_ID);
        consentManager = new ConsentManagerImpl(UserMessagingPlatform.getConsentInformation(context), FirebaseAnalytics.getInstance(context), logger);
    }


    @Override
    public ConsentManager getConsentManager() {
        return consentManager;
    }

    @Override
    public InterstitialAdapter createInterstitial(Context context) {
        return new InMobiInterstitialAd(context, interstitialAdUnitId, logger);
    }

    @Override
    public RewardedAdapter createRewarded(Context context) {
        return new InMobiRewardedAd(context, rewardedAdUnitId, logger);
    }

    @Override
    public AdNetworkAdapter createBanner(Activity activity) {
        return new InMobiBannerAdapter(activity, bannerAdUnitId);
    }

    @Override
    protected void initialize(Context context, Consumer<Boolean> callback) {
        // The consent object is sent empty; nothing from consentManager is added to it here.
        JSONObject consentObject = new JSONObject();
        InMobiSdk.init(context, accountId, consentObject, error -> {
            // The callback runs before the log line, with true only when the SDK reports no error.
            callback.accept(error == null);
            if(error != null)
                logger.log("[InMoAdNeSe] intSdkIn, err=" + error);
            else
                logger.log("[InMoAdNeSe] intSdkIn ok");
        });
    }

}
