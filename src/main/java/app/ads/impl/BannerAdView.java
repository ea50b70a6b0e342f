/*
 * Holds an anchored adaptive AdMob banner sized to the screen width and relays its events to the
 * app's AdCallback. The AdView is built once in the constructor. setListener attaches the
 * callback, load sends a request, and the onPause, onResume and onDestroy calls forward to the
 * view. Load errors become AdError2 values with a short code-like message and short adapter names,
 * built by the static helpers shortClassName and abbreviateMessage.
 */
package app.ads.impl;

import adnetwork.AdCallback;
import adnetwork.AdError2;
import adnetwork.AdNetworkAdapter;
import app.core.AppComponents;
import logging.Logger2;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

import java.util.Iterator;

public class BannerAdView implements AdNetworkAdapter {
    private final Logger2 logger;
    private final AdView adView;
    private AdCallback listener;

    public BannerAdView(Activity activity, String adUnitId, boolean fixFocusBug) {
        this.adView = this.createAdView(activity, adUnitId, fixFocusBug);
        // The logger is taken from the app component's getDataCache. It is used only when reading
        // a load error throws.
        this.logger = AppComponents.getInstance(activity).getDataCache();
    }

    private AdView createAdView(Activity activity, String adUnitId, boolean fixFocusBug) {
        AdView adView = new AdView(activity);
        if (fixFocusBug) {
            // keep the ad's child views from taking focus
            adView.setDescendantFocusability(393216);
        }

        adView.setAdUnitId(adUnitId);
        adView.setAdSize(getAdSize(activity));
        return adView;
    }

    /**
     * A null error gives an empty AdError2. Only mediation adapters that report an error are
     * named. If reading the error throws, it is logged when a logger exists, and the fields filled
     * so far are kept.
     */
    public static AdError2 toAdResult(LoadAdError error, Logger2 logger) {
        AdError2 adError = new AdError2();
        if (error != null) {
            try {
                adError.setCode(error.getCode());
                adError.setMessage(abbreviateMessage(error.getMessage()));
                ResponseInfo responseInfo = error.getResponseInfo();
                if (responseInfo != null) {
                    Iterator iterator = responseInfo.getAdapterResponses().iterator();

                    while(iterator.hasNext()) {
                        AdapterResponseInfo info = (AdapterResponseInfo)iterator.next();
                        // Adapters without an error are left out of the list.
                        if (info != null && info.getAdError() != null) {
                            adError.addAdapter(shortClassName(info.getAdapterClassName()));
                        }
                    }
                }
            } catch (Exception e) {
                if (logger != null) {
                    logger.log("[AdMoAdBaVi] geAdLoErIn, " + e);
                }
            }
        }

        return adError;
    }

    public static AdSize getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = (float)outMetrics.widthPixels;
        float density = outMetrics.density;
        // Converts pixels to density-independent units and truncates. For example, 1080 pixels at
        // density 2.625 give 411.43, so the banner is asked for 411 units wide in the current
        // orientation.
        int adWidth = (int)((double)(widthPixels / density));
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    // last part of a dotted class name, lower case, at most 15 characters
    public static String shortClassName(String className) {
        if (className != null) {
            try {
                // For "com.example.mediation.SampleMediationAdapter" the last part is
                // SampleMediationAdapter, which is cut to 15 characters and becomes
                // "samplemediation". A null name gives "".
                String[] parts = className.split("\\.");
                if (parts.length > 0) {
                    className = parts[parts.length - 1];
                } else if (className.isEmpty()) {
                    className = "";
                }

                if (!className.isEmpty()) {
                    className = className.substring(0, Math.min(15, className.length())).toLowerCase();
                    return className;
                }
            } catch (Exception e) {
            }
        }

        return "";
    }

    // first four letters of each word joined by "_", while the result stays short
    public static String abbreviateMessage(String message) {
        if (message != null) {
            try {
                String[] words = message.split(" ");
                StringBuilder abr = new StringBuilder();

                // The loop goes on only while the text is at most 15 characters long, so the
                // result never passes 20. For "No fill from ad server" the result grows no,
                // no_fill, no_fill_from, no_fill_from_ad, and then no_fill_from_ad_serv at exactly
                // 20.
                for(int i = 0; i < words.length && abr.length() + 5 <= 20; ++i) {
                    String word = words[i];
                    if (i > 0) {
                        abr.append("_");
                    }

                    // An empty word from repeated spaces still adds a "_" with nothing after it.
                    abr.append(word.substring(0, Math.min(4, word.length())).toLowerCase());
                }

                return abr.toString();
            } catch (Exception e) {
                return "";
            }
        } else {
            return "";
        }
    }

    @Override
    public int getAdHeight(Activity activity) {
        // The height is computed from the current display, not read from the view. It matches the
        // view only while the width and orientation are unchanged.
        AdSize adSize = getAdSize(activity);
        return adSize.getHeightInPixels(activity);
    }

    @Override
    public View getView() {
        return this.adView;
    }

    @Override
    public void setListener(AdCallback callback) {
        // A null callback is ignored and leaves any earlier AdListener in place.
        if (callback != null) {
            this.listener = callback;
            this.adView.setAdListener(new AdListener() {
                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    callback.onAdOpened();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    AdError2 adError = toAdResult(loadAdError, BannerAdView.this.logger);
                    callback.onAdFailedToLoad(adError);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    callback.onAdLoaded();
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    callback.onAdClicked();
                }
            });
        }
    }

    @Override
    public void load() {
        AdRequest adRequest = AdsProvider.buildAdRequest();
        // Each call sends a new request into the same AdView.
        this.adView.loadAd(adRequest);
    }

    @Override
    public void onDestroy() {
        // Releases the AdView. After this, load, pause and resume should not be called.
        this.adView.destroy();
    }

    @Override
    public void onPause() {
        this.adView.pause();
    }

    @Override
    public void onResume() {
        this.adView.resume();
    }
}
