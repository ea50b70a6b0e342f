/*
 * Binds a buffered AdMob native ad into a NativeAdView row of the note list, or switches that row
 * to an error placeholder. populateNativeAd fills the headline, icon and advertiser views. It then
 * hands the ad to the view and marks the buffered item as showing. The error placeholder opens an
 * information dialog when tapped.
 */
package app.ads.impl;

import app.notes.list.NoteAdapter;

import com.quanedex.notepat.R;
import com.quanedex.notepat.ads.BufferedAdItem;
import com.quanedex.notepat.ui.fragments.CustomDialogFragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class NativeAdBinder {
    private View.OnClickListener createInfoClickListener(AppCompatActivity activity) {
        return (view) -> {
            String infoMsg = activity.getString(R.string.native_ad_info);
            // The dialog has only an OK button, and the choice it returns is ignored.
            CustomDialogFragment.showMessageWithDefaults(activity, infoMsg, CustomDialogFragment.ButtonConfig.OK, (userChoice) -> {
            });
        };
    }

    private String truncate(String text, int limit) {
        // Null passes through. Text above the limit is cut to the limit and gets "...", so a
        // 40-character headline becomes 35 plus 3, which is 38.
        return text != null && text.length() > limit ? text.substring(0, limit) + "..." : text;
    }

    public void showErrorState(NoteAdapter.AdViewHolder ad, AppCompatActivity activity) {
        View adView = ad.getAdView();
        View adErrorView = ad.getView().findViewById(R.id.ad_error_view);
        // GONE takes the ad view out of the layout, so the error view fills the row in its place.
        adView.setVisibility(View.GONE);
        adErrorView.setVisibility(View.VISIBLE);
        adErrorView.setOnClickListener(this.createInfoClickListener(activity));
    }

    public void populateNativeAd(BufferedAdItem adItem, NativeAdView adView) {
        // The payload must be a NativeAd, or this cast throws ClassCastException.
        NativeAd nativeAd = (NativeAd)adItem.getPayload();
        String headline = this.truncate(nativeAd.getHeadline(), 35);
        ((TextView)adView.getHeadlineView()).setText(headline);
        NativeAd.Image icon = nativeAd.getIcon();
        if (icon == null) {
            // INVISIBLE keeps the view's space, so the layout does not shift when an ad has no
            // icon.
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView)adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            // A missing advertiser keeps its space the same way as a missing icon.
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView)adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Called only after every asset view is filled. Only then is the buffered item marked as
        // showing.
        adView.setNativeAd(nativeAd);
        adItem.startShowing();
    }

}
