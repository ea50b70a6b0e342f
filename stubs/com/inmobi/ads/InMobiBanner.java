// Stand-in for the InMobi SDK (com.inmobi.monetization:inmobi-ads): the members the app calls. Every load
// serves a plain placeholder ad, delivered on the main thread as the SDK delivers its callbacks.
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.inmobi.ads.listeners.BannerAdEventListener;

public class InMobiBanner extends RelativeLayout {
    private final long placementId;
    private BannerAdEventListener listener;
    private boolean autoRefresh;
    private AnimationType animationType;
    private int widthDp;
    private int heightDp;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    public InMobiBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.placementId = 0;
    }

    public void setEnableAutoRefresh(boolean enabled) {
        autoRefresh = enabled;
    }

    public void setAnimationType(AnimationType animationType) {
        this.animationType = animationType;
    }

    public void setBannerSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    /** Shows the placeholder ad, a solid block as high as the banner with the word "Ad", then reports it loaded. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getChildCount() == 0) {
                TextView ad = new TextView(getContext());
                ad.setText("Ad");
                ad.setGravity(Gravity.CENTER);
                ad.setTextColor(Color.WHITE);
                ad.setBackgroundColor(Color.DKGRAY);
                int height = Math.round(heightDp * getResources().getDisplayMetrics().density);
                addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, height));
            }
            if (listener != null) {
                listener.onAdLoadSucceeded(this, new AdMetaInfo());
            }
        });
    }

    public void destroy() {
        listener = null;
    }

    public enum AnimationType {
        ANIMATION_OFF, ROTATE_HORIZONTAL_AXIS, ANIMATION_ALPHA, ROTATE_VERTICAL_AXIS
    }
}
