/*
 * Consent manager driven by DummyAdConfig that keeps an int status, starting at
 * config.initialState. requestConsent sets the status to 2 when consentKnown is set and to 1
 * otherwise. Closing the consent dialog sets it to 3. loadAndShowIfNeeded shows the dialog only
 * while isReady is false. The error fields in the config turn calls into failed Completables
 * without changing the status.
 */
package solrolin;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.quanedex.notepat.ui.fragments.CustomDialogFragment;

import adnetwork.ConsentManager;

import io.reactivex.Completable;
import io.reactivex.Single;

public class DummyConsentManager implements ConsentManager {

    // States 1 and 3 count as resolved
    private int consentStatus;

    private DummyAdConfig config;

    DummyConsentManager(DummyAdConfig config) {
        setConfig(config);
    }

    @Override
    public boolean isReady() {
        // Status 2, which requestConsent gives when consentKnown is set, is not ready, so
        // loadAndShowIfNeeded still shows the dialog after it.
        return consentStatus == 3 || consentStatus == 1;
    }

    @Override
    public boolean isPrivacyOptionsRequired() {
        // This reads the config fields live each time, unlike the status, which is copied once.
        return config.consentKnown || config.consentDenied;
    }

    @Override
    public Completable requestConsent(Activity activity) {
        // Checked when requestConsent is called, not on subscribe; a later config change does not
        // alter the returned Completable.
        if (config.showError != null) {
            return Completable.error(config.showError);
        }
        // The status changes only on subscribe; with consentKnown false it becomes 1 and isReady
        // turns true.
        return Completable.fromAction(() -> consentStatus = config.consentKnown ? 2 : 1);
    }

    @Override
    public Completable loadAndShowIfNeeded(AppCompatActivity activity) {
        // Resolution is checked on subscribe, so a requestConsent run in between is seen.
        return Single.fromCallable(() -> isReady())
                .flatMapCompletable(isResolved -> {
                    if ((Boolean) isResolved) {
                        return Completable.complete();
                    }
                    return buildConsentDialog(activity);
                });
    }

    @Override
    public Completable loadForm(AppCompatActivity activity) {
        // Builds the dialog whatever the current status is.
        return buildConsentDialog(activity);
    }

    private void setConfig(DummyAdConfig config) {
        this.config = config;
        this.consentStatus = config.initialState;
    }

    private Completable buildConsentDialog(AppCompatActivity activity) {
        // As with showError in requestConsent, loadError is checked when the Completable is built,
        // not on subscribe.
        if (config.loadError != null) {
            return Completable.error(config.loadError);
        }

        return Completable.create(emitter -> {
            CustomDialogFragment.showMessageWithDefaults(activity, "Use Ok for personalized ads, Cancel otherwise.", CustomDialogFragment.ButtonConfig.OK_CANCEL, result -> {
                // Any result, OK or Cancel, sets status 3 and completes; which button was chosen
                // is not stored.
                consentStatus = 3;
                emitter.onComplete();
            });
        });
    }
}
