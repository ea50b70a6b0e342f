package adnetwork;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.Completable;

/**
 * The ad consent of one network.
 */
public interface ConsentManager {
    /** True when ads may be requested (consent given or not required). */
    boolean isReady();

    /** True when the user has a consent choice that the consent form can change. */
    boolean isPrivacyOptionsRequired();

    /** Updates the consent information. */
    Completable requestConsent(Activity activity);

    /** Shows the consent form when consent is still needed; completes at once otherwise. */
    Completable loadAndShowIfNeeded(AppCompatActivity activity);

    /** Shows the consent form so the user can change the choice. */
    Completable loadForm(AppCompatActivity activity);
}
