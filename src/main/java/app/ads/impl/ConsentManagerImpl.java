package app.ads.impl;

import app.ads.ConsentManager;
import app.logging.Logger2;
import reactive.Completable;

import E1.c_2;
import E1.d_2;
import E1.e_2;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.mediation.inmobi.g_2;
import com.google.android.ump.ConsentInformation;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentManagerImpl implements ConsentManager {
    private final ConsentInformation consentInformation;
    private final FirebaseAnalytics analytics;
    private final Logger2 logger;

    public ConsentManagerImpl(ConsentInformation consentInformation, FirebaseAnalytics analytics, Logger2 logger) {
        this.consentInformation = consentInformation;
        this.analytics = analytics;
        this.logger = logger;
    }

    private Exception buildFormException(d_2 formError, String action) {
        // The message carries the action tag and the form error's code and text, for example
        // "[AdMoUmCo] up, formError: 1, ...".
        String message = String.format("[AdMoUmCo] %s, formError: %d, %s", action, Integer.valueOf(formError.a()), formError.b());
        return new Exception(message);
    }

    // consent status 2 or 3: consent is required or already obtained
    private boolean isInEea() {
        return this.consentInformation.b() == 2 || this.consentInformation.b() == 3;
    }

    /**
     * Sends the consent status to analytics and then passes the consent to the mediation adapter.
     * Context is not used.
     */
    private void reportConsent(Context context) {
        this.sendConsentStatus();
        this.updateInMobiConsent();
    }

    private void sendConsentStatus() {
        try {
            int status = this.consentInformation.b();
            String statusStr;
            // Status values 1 to 3 get names. Any other value is reported as UNKNOWN.
            if (status == 1) {
                statusStr = "NOT_REQUIRED";
            } else if (status == 2) {
                statusStr = "REQUIRED";
            } else if (status == 3) {
                statusStr = "OBTAINED";
            } else {
                statusStr = "UNKNOWN";
            }

            this.analytics.setUserProperty("consentStatus", statusStr);
            this.analytics.setUserProperty("inEea", String.valueOf(this.isInEea()));
        } catch (Exception e) {
            this.logger.log("[AdMoUmCo] seCoUsPr, " + e);
        }

    }

    private void updateInMobiConsent() {
        try {
            int status = this.consentInformation.b();
            JSONObject consentObj = new JSONObject();
            // Consent counts as available only for status 3, while gdpr is "1" for status 2 or 3.
            boolean hasConsent = status == 3;
            consentObj.put("gdpr_consent_available", hasConsent);
            consentObj.put("gdpr", this.isInEea() ? "1" : "0");
            g_2.b(consentObj);
        } catch (JSONException e) {
            this.logger.log("[AdMoUmCo]upInMo," + e);
        }

    }

    @Override
    public boolean canRequestAds() {
        return this.consentInformation.a();
    }

    @Override
    public Completable loadAndShowIfNeeded(AppCompatActivity activity) {
        return Completable.create((callback) -> {
            e_2.b(activity, (formError) -> {
                // A null form error means the form step ended without error.
                if (formError == null) {
                    callback.onComplete();
                } else {
                    Exception exception = this.buildFormException(formError, "loAnShoIfNeed");
                    callback.onError(exception);
                }

            });
        });
    }

    @Override
    public boolean isPrivacyOptionsRequired() {
        return this.consentInformation.c() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    @Override
    public Completable showPrivacyOptions(AppCompatActivity activity) {
        return Completable.create((callback) -> {
            e_2.c(activity, (formError) -> {
                if (formError == null) {
                    callback.onComplete();
                } else {
                    Exception exception = this.buildFormException(formError, "shoPriOpFo");
                    callback.onError(exception);
                }

            });
        });
    }

    @Override
    public Completable requestConsent(Activity activity) {
        return Completable.create((callback) -> {
            c_2 consentOptions = (new c_2.a_2()).b(null).a();
            // Consent is reported before onComplete, so analytics properties and mediation consent
            // are set before subscribers continue.
            this.consentInformation.requestConsentInfoUpdate(activity, consentOptions, () -> {
                this.reportConsent(activity.getApplicationContext());
                callback.onComplete();
            }, (formError) -> {
                Exception ex = this.buildFormException(formError, "up");
                callback.onError(ex);
            });
        });
    }
}
