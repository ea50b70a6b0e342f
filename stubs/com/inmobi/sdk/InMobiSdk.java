// Stand-in for the InMobi SDK (com.inmobi.monetization:inmobi-ads): the members the app calls. Every load
// serves a plain placeholder ad, delivered on the main thread as the SDK delivers its callbacks.
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public final class InMobiSdk {
    private InMobiSdk() {
    }

    /** Nothing to start here; the listener gets no error. */
    public static void init(Context context, String accountId, JSONObject consentObject, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(null));
    }
}
