/*
 * Picks the ad network implementation from the AD_NETWORK config value, with the dummy network for
 * every other case.
 */
package com.quanedex.notepat.ads;

import app.config.ConfigSource;
import logging.Logger2;

import android.content.Context;

import app.ads.impl.AdsProvider;
import ads.InMobiAdNetwork;

import com.quanedex.notepat.settings.AppConfigParam;

import solrolin.DummyAdNetwork;

public abstract class AdNetworkFactory {
    static adnetwork.AdNetwork create(Context context, ConfigSource config, Logger2 logger) {
        AdNetwork providerType = getConfiguredNetwork(config);
        switch (providerType) {
            case INMOBI:
                return new InMobiAdNetwork(context, config, logger);
            case ADMOB:
                return new AdsProvider(context, config, logger);
            case DUMMY:
            default:
                return new DummyAdNetwork(logger, config);
        }
    }

    static AdNetwork getConfiguredNetwork(ConfigSource config) {
        // The value indexes AdNetwork in declaration order: 0 is DUMMY, 1 ADMOB, 2 INMOBI, and -1
        // or 3 fall back to DUMMY.
        int networkId = (int) config.getLong(AppConfigParam.AD_NETWORK);
        if (networkId < 0 || networkId >= AdNetwork.values().length) {
            return AdNetwork.DUMMY;
        } else {
            return AdNetwork.values()[networkId];
        }
    }
}
