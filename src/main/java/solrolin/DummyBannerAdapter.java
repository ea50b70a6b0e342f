/*
 * Banner adapter that inflates a fixed layout once, in its constructor, and returns that same view
 * from getView. When the activity is an AppCompatActivity, a tap on the view opens an OK message
 * dialog, and closing the dialog reports a click to whatever listener is set at that moment. The
 * height comes from BannerAdView's ad size. load only logs an analytics event, and the resume,
 * pause and destroy hooks do nothing.
 */
package solrolin;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.quanedex.notepat.R;
import com.quanedex.notepat.ui.fragments.CustomDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import adnetwork.AdCallback;
import adnetwork.AdNetworkAdapter;

import app.ads.impl.BannerAdView;

public class DummyBannerAdapter implements AdNetworkAdapter {
    private final View view;
    private final FirebaseAnalytics analytics;
    private final DummyAdConfig config;
    private AdCallback callback;

    public DummyBannerAdapter(Activity activity, DummyAdConfig config) {
        this.analytics = FirebaseAnalytics.getInstance(activity);
        this.config = config;
        this.view = createView(activity);
    }

    @Override
    public int getAdHeight(Activity activity) {
        // The height is taken from BannerAdView's ad size, not from the inflated view, so it is
        // available before the view has been laid out.
        return BannerAdView.getAdSize(activity).getHeightInPixels(activity);
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void setListener(AdCallback callback) {
        this.callback = callback;
    }

    private View createView(final Activity activity) {
        View layout = activity.getLayoutInflater().inflate(R.layout.dummy_ad_view, null);

        // Other activity types get the view with no click handler, so clicks on it are never
        // reported.
        if (activity instanceof AppCompatActivity) {
            layout.setOnClickListener(view -> {
                // The dialog's result is not checked, so any way of closing it counts as a click.
                CustomDialogFragment.showMessageWithDefaults(((AppCompatActivity) activity), "Dummy ad.", CustomDialogFragment.ButtonConfig.OK, result -> {
                    // Read at click time, so setListener may come after construction; null means
                    // clicks go unreported.
                    if (callback != null) {
                        callback.onAdClicked();
                    }
                });
            });
        }

        return layout;
    }

    @Override
    public void load() {
        try {
            // Any exception from logging is swallowed, so load never fails, and it never calls the
            // callback.
            analytics.logEvent("dummy_on_prod", null);
        } catch (Exception e) {

        }
    }
}
