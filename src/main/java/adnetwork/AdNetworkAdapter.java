package adnetwork;

import android.app.Activity;
import android.view.View;

/**
 * A banner ad of one network. The host puts getView in its layout and forwards its lifecycle.
 */
public interface AdNetworkAdapter {
    View getView();

    void setListener(AdCallback callback);

    void load();

    /** Height in pixels the banner needs. */
    int getAdHeight(Activity activity);

    void onPause();

    void onResume();

    void onDestroy();
}
