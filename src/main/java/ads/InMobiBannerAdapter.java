/*
 * Wraps an InMobi banner view as the app's ad adapter. The constructor creates the banner, picks
 * its size from the app's banner size through the mediation helper, and turns on auto refresh with
 * no animation. setListener maps SDK load, fetch-failure and click events to the app callback,
 * while load and onDestroy pass straight to the banner. getAdHeight reports the pixel height for
 * layout and recomputes the size while it is still unknown. Pause and resume do nothing.
 */
package ads;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.impl.BannerAdView;

import com.google.ads.mediation.inmobi.InMobiAdapterUtils;
import com.google.android.gms.ads.AdSize;
import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;

import java.util.Map;

import adnetwork.AdCallback;
import adnetwork.AdError2;
import adnetwork.AdNetworkAdapter;

public class InMobiBannerAdapter implements AdNetworkAdapter {

    private final InMobiBanner banner;

    /**
     * Stays null when no close size was found; the banner then uses 320x50.
     */
    private AdSize adSize;

    InMobiBannerAdapter(Activity context, long bannerAdUnitId) {
        banner = new InMobiBanner(context, bannerAdUnitId);
        // banner must be assigned first, because computeBannerSize sets the size on it.
        adSize = computeBannerSize(context);
        banner.setEnableAutoRefresh(true);
        banner.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF);
    }

    private AdSize computeBannerSize(Activity activity) {
        // The mediation helper maps the app's wanted size to the closest matching banner size;
        // null means no match.
        AdSize adSize = InMobiAdapterUtils.findClosestBannerSize(activity, BannerAdView.getAdSize(activity));
        if(adSize != null) {
            int widthDp = adSize.getWidth();
            int heightDp = adSize.getHeight();
            // Width and height are in dp, as AdSize reports them; for a 320x50 match the banner is
            // set to 320 by 50.
            banner.setBannerSize(widthDp, heightDp);
            return adSize;
        }
        // Fall back to the standard 320x50 banner
        banner.setBannerSize(320, 50);
        // Returns null, not AdSize.BANNER, so the caller's field stays null and getAdHeight tries
        // again on later calls.
        return adSize;
    }

    @Override
    public int getAdHeight(Activity activity) {
        // A null size from the constructor is retried with the current activity; if it is still
        // null, the standard banner height matches the fallback banner height.
        if(adSize == null)
            adSize = computeBannerSize(activity);
        // Pixel height depends on screen density; for example, a 50 dp height is 150 px at density
        // 3.
        return adSize != null ? adSize.getHeightInPixels(activity) : AdSize.BANNER.getHeightInPixels(activity);
    }

    @Override
    public View getView() {
        return banner;
    }

    @Override
    public void setListener(AdCallback adCallback) {
        // A null callback leaves any listener set earlier in place.
        if(adCallback != null && banner != null) {
            banner.setListener(new BannerAdEventListener() {
                @Override
                public void onAdLoadSucceeded(@NonNull InMobiBanner inMobiBanner, @NonNull AdMetaInfo adMetaInfo) {
                    super.onAdLoadSucceeded(inMobiBanner, adMetaInfo);
                    adCallback.onAdLoaded();
                }

                @Override
                public void onAdLoadFailed(@NonNull InMobiBanner inMobiBanner, @NonNull InMobiAdRequestStatus inMobiAdRequestStatus) {
                    // Load and fetch failures both go to onAdFailedToLoad with the same message and code
                    // mapping, so callers cannot tell them apart.
                    super.onAdLoadFailed(inMobiBanner, inMobiAdRequestStatus);
                    AdError2 error = new AdError2();
                    error.setMessage(inMobiAdRequestStatus.getMessage());
                    // The InMobi status is mapped through the mediation helper into the numeric
                    // code that AdError2 carries.
                    error.setCode(InMobiAdapterUtils.getMediationErrorCode(inMobiAdRequestStatus));
                    adCallback.onAdFailedToLoad(error);
                }

                @Override
                public void onAdFetchFailed(@NonNull InMobiBanner inMobiBanner, @NonNull InMobiAdRequestStatus inMobiAdRequestStatus) {
                    super.onAdFetchFailed(inMobiBanner, inMobiAdRequestStatus);
                    AdError2 error = new AdError2();
                    error.setMessage(inMobiAdRequestStatus.getMessage());
                    error.setCode(InMobiAdapterUtils.getMediationErrorCode(inMobiAdRequestStatus));
                    adCallback.onAdFailedToLoad(error);
                }

                @Override
                public void onAdClicked(@NonNull InMobiBanner inMobiBanner, @Nullable Map<Object, Object> map) {
                    super.onAdClicked(inMobiBanner, map);
                    // Of the interaction events, only clicks are forwarded; no impression callback
                    // is made here.
                    adCallback.onAdClicked();
                }
            });
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {
        if(banner != null)
            banner.destroy();
    }

    @Override
    public void load() {
        if(banner != null)
            banner.load();
    }
}
