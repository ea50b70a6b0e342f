// Stand-in for the InMobi adapter of Google Mobile Ads mediation (com.google.ads.mediation:inmobi): the members
// the app calls.
package com.google.ads.mediation.inmobi;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.inmobi.ads.InMobiAdRequestStatus;

public class InMobiAdapterUtils {
    private static final AdSize[] BANNER_SIZES = {new AdSize(320, 50), new AdSize(300, 250), new AdSize(728, 90)};

    /** The largest InMobi banner size that fits in the given size, or null when none fits. */
    public static AdSize findClosestBannerSize(Context context, AdSize adSize) {
        AdSize closest = null;
        for (AdSize size : BANNER_SIZES) {
            if (size.getWidth() <= adSize.getWidth() && size.getHeight() <= adSize.getHeight()
                    && (closest == null || size.getWidth() * size.getHeight() > closest.getWidth() * closest.getHeight())) {
                closest = size;
            }
        }
        return closest;
    }

    public static int getMediationErrorCode(InMobiAdRequestStatus status) {
        switch (status.getStatusCode()) {
            case NO_ERROR:
                return 0;
            case NETWORK_UNREACHABLE:
                return 1;
            case NO_FILL:
                return 2;
            case REQUEST_INVALID:
                return 3;
            case REQUEST_PENDING:
                return 4;
            case REQUEST_TIMED_OUT:
                return 5;
            case INTERNAL_ERROR:
                return 6;
            case SERVER_ERROR:
                return 7;
        }
        return 99;
    }
}
