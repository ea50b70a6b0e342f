package com.quanedex.notepat.ads;

/**
 * An id of an ad network provider
 */
public enum AdNetwork {
    /**
     * A placeholder network. Also used when the configured id is out of range.
     */
    DUMMY,
    /**
     * AdMob ads network.
     */
    ADMOB,
    /**
     * InMobi ads network.
     */
    INMOBI
}
