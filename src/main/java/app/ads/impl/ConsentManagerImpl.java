/*
 * Tracks the user's UMP consent and passes it on to ad-related parts. requestConsent refreshes the
 * consent information and, on success, reports it as Firebase user properties and as InMobi GDPR
 * settings before completing. loadAndShowIfNeeded and loadForm show the consent or privacy-options
 * forms. Form errors become plain Exceptions built by buildFormException. The Completables do
 * nothing until subscribed, and each subscription repeats its request or form. isReady and
 * isPrivacyOptionsRequired read the latest consent information, so they are current only after a
 * consent update has finished.
 */
package app.ads.impl;

import adnetwork.ConsentManager;
import logging.Logger2;
import io.reactivex.Completable;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.mediation.inmobi.InMobiConsent;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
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

    private Exception buildFormException(FormError formError, String action) {
        // For error code 1 and action "up", the message is "[AdMoUmCo] up, formError: 1, "
        // followed by the SDK message.
        String message = String.format("[AdMoUmCo] %s, formError: %d, %s", action, Integer.valueOf(formError.getErrorCode()), formError.getMessage());
        return new Exception(message);
    }

    // consent status 2 or 3: consent is required or already obtained
    private boolean isInEea() {
        return this.consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED || this.consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED;
    }

    private void reportConsent(Context context) {
        // Analytics is updated first, then InMobi. sendConsentStatus catches every exception, but
        // updateInMobiConsent catches only JSONException.
        this.sendConsentStatus();
        this.updateInMobiConsent();
    }

    private void sendConsentStatus() {
        try {
            int status = this.consentInformation.getConsentStatus();
            String statusStr;
            // Status 2 gives consentStatus REQUIRED and inEea true. Status 1 gives NOT_REQUIRED
            // and false. Any other value, such as 0, gives UNKNOWN and false.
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
            int status = this.consentInformation.getConsentStatus();
            JSONObject consentObj = new JSONObject();
            // Status 3 sends {"gdpr_consent_available": true, "gdpr": "1"}. Status 2 sends false
            // with "1". Status 1 sends false with "0".
            boolean hasConsent = status == 3;
            consentObj.put("gdpr_consent_available", hasConsent);
            consentObj.put("gdpr", this.isInEea() ? "1" : "0");
            InMobiConsent.updateGDPRConsent(consentObj);
        } catch (JSONException e) {
            this.logger.log("[AdMoUmCo]upInMo," + e);
        }

    }

    @Override
    public boolean isReady() {
        return this.consentInformation.canRequestAds();
    }

    @Override
    public Completable loadAndShowIfNeeded(AppCompatActivity activity) {
        return Completable.create((callback) -> {
            // Completes when the form is closed or was not needed. It errors only when the SDK
            // passes a FormError.
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, (formError) -> {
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
        return this.consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    @Override
    public Completable loadForm(AppCompatActivity activity) {
        return Completable.create((callback) -> {
            // Shows the privacy options form every time it is subscribed. It completes when the
            // form closes.
            UserMessagingPlatform.showPrivacyOptionsForm(activity, (formError) -> {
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
            ConsentRequestParameters consentOptions = (new ConsentRequestParameters.Builder()).setConsentDebugSettings(null).build();
            this.consentInformation.requestConsentInfoUpdate(activity, consentOptions, () -> {
                // Reporting runs before onComplete, so by the time subscribers go on, analytics
                // and InMobi already hold the new status.
                this.reportConsent(activity.getApplicationContext());
                callback.onComplete();
            }, (formError) -> {
                Exception ex = this.buildFormException(formError, "up");
                callback.onError(ex);
            });
        });
    }
}
