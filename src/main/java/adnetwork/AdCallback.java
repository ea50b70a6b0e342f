/*
 * Listener a banner adapter notifies when its ad loads, fails, is clicked or opened.
 */
package adnetwork;

/**
 * Banner ad events.
 */
public interface AdCallback {
    void onAdLoaded();

    void onAdFailedToLoad(AdError2 error);

    void onAdClicked();

    void onAdOpened();
}
