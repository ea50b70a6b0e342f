package adnetwork;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.Completable;

/**
 * An interstitial ad of one network.
 */
public interface InterstitialAdapter {
    boolean isLoaded();

    /** True when show may be called now; see AdDefaults. */
    boolean isEligible();

    Completable load(AppCompatActivity activity);

    /** Completes when the ad is closed. */
    Completable show(AppCompatActivity activity);
}
