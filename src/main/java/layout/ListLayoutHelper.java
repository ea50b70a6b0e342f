package layout;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import app.config.ConfigSource;
import app.core.AppComponents;
import app.support.AppUtils;

import adnetwork.AdCallback;
import adnetwork.AdError2;
import adnetwork.AdNetworkAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quanedex.notepat.ads.AdService;
import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.settings.AppConfigParam;

import logging.Logger2;

/**
 * Places the note list's bottom banner (AdService, BANNER_BOTTOM_AD) into the list layout, and
 * keeps the new-note button above it while it shows. The ad rules (ads enabled, consent, minimum
 * notes, cooldowns) are AdService's.
 */
public class ListLayoutHelper {
    private final Resources resources;
    private final Logger2 logger;
    private View bannerContainer;
    private FloatingActionButton fab;
    private View fabBackdrop;

    public ListLayoutHelper(Resources resources, SharedPreferences prefs, NoteRepository2 notesController, Logger2 logger) {
        this.resources = resources;
        this.logger = logger;
    }

    /**
     * False on a large screen in landscape, where the list is a side panel with no room for a
     * banner.
     */
    public boolean shouldAttach() {
        Configuration configuration = resources.getConfiguration();
        return !(configuration.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE)
                && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Loads a banner into the container when AdService allows one. The container stays hidden
     * until the banner has loaded; the banner is released when the container leaves the window.
     */
    public void attachBanner(Context context, View bannerContainer) {
        if (!(context instanceof Activity) || !(bannerContainer instanceof ViewGroup)) {
            return;
        }
        Activity activity = (Activity) context;
        AdService adService = AppComponents.getInstance(context).getAdService();
        ConfigSource config = AppComponents.getInstance(context).getAdConfig();
        boolean allowed = AppUtils.canLoadAds(activity)
                && adService.isAdsInitialized()
                && adService.shouldShowInterstitial(activity)
                && adService.isAdTypeShown(AdService.AdType.BANNER_BOTTOM_AD)
                && !adService.isAdBlockActive();
        if (!allowed) {
            bannerContainer.setVisibility(View.GONE);
            return;
        }
        this.bannerContainer = bannerContainer;
        AdNetworkAdapter banner = adService.getBannerView(activity);
        banner.setListener(new AdCallback() {
            @Override
            public void onAdLoaded() {
                View view = banner.getView();
                if (view != null && view.getParent() == null) {
                    ((ViewGroup) bannerContainer).addView(view);
                }
                bannerContainer.setVisibility(View.VISIBLE);
                bannerContainer.post(() -> updateFab());
            }

            @Override
            public void onAdFailedToLoad(AdError2 error) {
                bannerContainer.setVisibility(View.GONE);
                updateFab();
                adService.getInternalBlockTimestamp()
                        .startCooldown(config.getLong(AppConfigParam.BANNER_AD_AFTER_ERROR_WAIT_MS));
                logger.log("[LiLaHe] onAdFaToLo, " + error);
            }

            @Override
            public void onAdClicked() {
                adService.getInternalBlockTimestamp()
                        .startCooldown(config.getLong(AppConfigParam.BANNER_AD_AFTER_CLICK_WAIT_MS));
            }

            @Override
            public void onAdOpened() {
                adService.getInternalBlockTimestamp()
                        .startCooldown(config.getLong(AppConfigParam.BANNER_AD_AFTER_CLICK_WAIT_MS));
            }
        });
        bannerContainer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                banner.onDestroy();
            }
        });
        bannerContainer.setVisibility(View.GONE);
        banner.load();
    }

    /**
     * While the banner shows, the button is lifted by the banner's height and the backdrop behind
     * it is shown; otherwise both stay as laid out.
     */
    public void attachFab(FloatingActionButton fab, View backdrop) {
        this.fab = fab;
        this.fabBackdrop = backdrop;
        updateFab();
    }

    private void updateFab() {
        boolean bannerShown = bannerContainer != null && bannerContainer.getVisibility() == View.VISIBLE;
        int lift = bannerShown ? bannerContainer.getHeight() : 0;
        if (fab != null) {
            fab.setTranslationY(-lift);
        }
        if (fabBackdrop != null) {
            fabBackdrop.setVisibility(bannerShown ? View.VISIBLE : View.GONE);
        }
    }
}
