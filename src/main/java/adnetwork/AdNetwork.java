package adnetwork;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import app.config.ConfigSource;

import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.utils.functional.Consumer;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import logging.Logger2;

/**
 * An ad network: its consent manager, its ad factories and the SDK start-up. AdService holds one,
 * chosen by AdNetworkFactory.
 */
public abstract class AdNetwork {
    protected final Logger2 logger;
    protected final ConfigSource configSource;
    private boolean initialized;
    private Runnable adListener;

    protected AdNetwork(Logger2 logger, ConfigSource configSource) {
        this.logger = logger;
        this.configSource = configSource;
    }

    public abstract ConsentManager getConsentManager();

    public abstract AdNetworkAdapter createBanner(Activity activity);

    public abstract InterstitialAdapter createInterstitial(Context context);

    public abstract RewardedAdapter createRewarded(Context context);

    /**
     * Starts the network's SDK; the callback gets true when it is ready to load ads.
     */
    protected abstract void initialize(Context context, Consumer<Boolean> callback);

    /**
     * Updates the consent information, shows the consent form when the network needs one, then
     * starts the SDK once ads may be requested. With SKIP_CONSENT the SDK starts at once.
     */
    public void showConsent(AppCompatActivity activity) {
        if (configSource.getBoolean(AppConfigParam.SKIP_CONSENT)) {
            initializeSdk(activity);
            return;
        }
        ConsentManager consentManager = getConsentManager();
        consentManager.requestConsent(activity)
                .andThen(Completable.defer(() -> consentManager.loadAndShowIfNeeded(activity)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    if (consentManager.isReady()) {
                        initializeSdk(activity);
                    }
                }, error -> logger.log("[AdNe] shoCons, " + error));
    }

    private void initializeSdk(Context context) {
        if (initialized) {
            return;
        }
        initialize(context, result -> {
            initialized = result;
            logger.log("[AdNe] init, " + result);
            if (result && adListener != null) {
                adListener.run();
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The listener runs once the SDK has started, or at once when it already has.
     */
    public void setAdListener(Runnable listener) {
        this.adListener = listener;
        if (initialized && listener != null) {
            listener.run();
        }
    }
}
