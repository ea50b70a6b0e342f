// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads): the members the app calls.
// No ad is ever served: every load reports the "no fill" error, as an offline SDK would.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Delivers a load's "no fill" answer on the main thread, later, as the SDK delivers its callbacks.
 */
final class NoFill {
    private NoFill() {
    }

    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    static LoadAdError error() {
        return LoadAdError.noFill();
    }
}
