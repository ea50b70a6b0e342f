/*
 * An AdNetwork whose consent manager and adapters all share one static DummyAdConfig. Each create
 * call builds a fresh adapter around that config. initialize answers at once with the config's
 * consentRequired flag.
 */
package solrolin;

import android.app.Activity;
import android.content.Context;

import logging.Logger2;

import app.config.ConfigSource;

import com.quanedex.notepat.utils.functional.Consumer;

import adnetwork.AdNetwork;
import adnetwork.AdNetworkAdapter;
import adnetwork.ConsentManager;
import adnetwork.InterstitialAdapter;
import adnetwork.RewardedAdapter;

public class DummyAdNetwork extends AdNetwork {

    /**
     * Static, so every DummyAdNetwork and every adapter it creates read the same object, and a
     * field change is seen by any code that reads that field later.
     */
    private static DummyAdConfig config = new DummyAdConfig();
    public final DummyConsentManager consentManager;

    public DummyAdNetwork(Logger2 logger, ConfigSource configSource) {
        super(logger, configSource);
        // The consent manager copies initialState only when it is built, so later changes to
        // initialState do not reach it.
        consentManager = new DummyConsentManager(config);
    }

    @Override
    public ConsentManager getConsentManager() {
        return consentManager;
    }

    @Override
    public InterstitialAdapter createInterstitial(Context context) {
        return new DummyInterstitialAdapter(config);
    }

    @Override
    public RewardedAdapter createRewarded(Context context) {
        return new DummyRewardedAdapter(config);
    }

    @Override
    public AdNetworkAdapter createBanner(Activity activity) {
        return new DummyBannerAdapter(activity, config);
    }

    @Override
    protected void initialize(Context context, Consumer<Boolean> configurationCallback) {
        // The callback runs synchronously, before initialize returns; consentRequired is true
        // unless changed.
        configurationCallback.accept(config.consentRequired);
    }
}
