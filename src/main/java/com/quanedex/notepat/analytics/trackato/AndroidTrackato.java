/*
 * Sends analytics messages through a Trackato client, but only while the active network is Wi-Fi.
 * Each message goes out on its own new thread, and the success flag passed back is discarded, so
 * failed sends and messages made off Wi-Fi are dropped without notice.
 */
package com.quanedex.notepat.analytics.trackato;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.teldaria.trackato.Consumer;
import com.teldaria.trackato.Trackato;

public class AndroidTrackato {
    private Trackato trackato = new Trackato();
    private Context context;

    public AndroidTrackato(Context context) {
        this.context = context;
    }

    public void track(final String message) {
        // The network check runs on the calling thread, before any thread is started.
        if (isWiFiConnected()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    trackato.track(message, new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean success) {
                        }
                    });
                }
            }).start();
        }
    }

    private boolean isWiFiConnected() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means there is no connection, so nothing is sent.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        boolean isWiFi = isConnected && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

        // isWiFi already includes isConnected, so this repeats that test.
        return isConnected && isWiFi;
    }
}
