/*
 * Interstitial adapter that loads by sleeping for config.loadDelay on the subscribing thread and
 * then marking itself loaded. show waits config.showDelay behind a progress dialog, then shows an
 * OK message and completes when that message is closed. failLoad and failShow in the shared config
 * make load or show fail.
 */
package solrolin;

import androidx.appcompat.app.AppCompatActivity;

import com.quanedex.notepat.ui.fragments.CustomDialogFragment;
import com.quanedex.notepat.ui.fragments.ProgressBarDialogFragment;

import adnetwork.AdDefaults;
import adnetwork.InterstitialAdapter;

import io.reactivex.Completable;

public class DummyInterstitialAdapter implements InterstitialAdapter {
    /**
     * These become DummyAdConfig's loadDelay and showDelay when a config object is created.
     */
    static long defaultLoadDelay = 100;
    public static long defaultShowDelay = 1000;

    private final DummyAdConfig config;
    private boolean loaded;

    DummyInterstitialAdapter(DummyAdConfig config) {
        this.config = config;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean isEligible() {
        return AdDefaults.isEligible(this);
    }

    @Override
    public Completable load(AppCompatActivity activity) {
        return Completable.fromAction(() -> {
            // Checked on subscribe, before the sleep, so a failed load errors at once and leaves
            // loaded unchanged.
            if (config.failLoad) {
                throw new Exception("Dummy interstitial load failed");
            }
            // Blocks whichever thread subscribes, for 100 ms with the default config.
            Thread.sleep(config.loadDelay);
            // Nothing here sets loaded back to false, so isLoaded stays true after a show.
            loaded = true;
        });
    }

    @Override
    public Completable show(AppCompatActivity activity) {
        // failShow is read when show is called, not on subscribe.
        if (config.failShow) {
            return Completable.error(new Exception("Dummy interstitial show failed"));
        }
        Completable loadDelay = Completable.fromAction(() -> Thread.sleep(config.showDelay));
        Completable loadingIndicator = Completable.fromObservable(ProgressBarDialogFragment.show(activity, loadDelay.toObservable(), "Loading interstitial..."));
        Completable interstitial = Completable.create(emitter -> {
            CustomDialogFragment.showMessageWithDefaults(activity, "Interstitial ad", CustomDialogFragment.ButtonConfig.OK, result -> {
                emitter.onComplete();
            });
        });
        // andThen subscribes to the dialog only after the progress step completes, so the ad
        // message appears once the delay is over.
        return Completable.wrap(loadingIndicator).andThen(interstitial);
    }
}
