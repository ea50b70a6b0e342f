/*
 * Bridges the app's ad consent interface to the consent SDK. Queries go straight to the shared
 * ConsentInformation instance. An info update wraps the SDK callback in a reactive source, then
 * copies the resulting status into analytics user properties and a mediation consent JSON object.
 * Showing the form turns each listener callback into a ConsentFormEvent on a PublishSubject.
 * handleFormEvent consumes those events: LOADED leads to consentForm.n(), while CLOSED or ERROR
 * end the caller's emitter.
 */
package com.quanedex.notepat.ads.admob;

import android.content.Context;

import androidx.appcompat.app.e_2;

import com.quanedex.notepat.R;
import com.quanedex.notepat.ads.AdConsent;
import com.quanedex.notepat.logging.Logger;
import com.quanedex.notepat.utils.AdPreferences;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics;

import e.a.a;
import e.a.t;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.b_2;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class serves as AdMob consent facade.
 */
public class AdMobConsent implements AdConsent {

    private final ConsentInformation consentInformation;
    private FirebaseAnalytics analytics;
    private final Logger logger;

    AdMobConsent(
            ConsentInformation consentInformation,
            FirebaseAnalytics analytics,
            Logger logger) {

        this.consentInformation = consentInformation;
        this.analytics = analytics;
        this.logger = logger;
    }

    @Override
    public boolean isInEea() {
        return consentInformation.i();
    }

    @Override
    public boolean isUnderAgeOfConsent() {
        return consentInformation.b();
    }

    /**
     * True only when consentInformation.i() is true and the stored status c() equals UNKNOWN; any
     * other recorded status yields false.
     */
    @Override
    public boolean isConsentNeeded() {
        return this.consentInformation.i()
                && this.consentInformation.c() == ConsentStatus.UNKNOWN;
    }

    /**
     * Nothing runs until subscription; each subscriber then builds and drives its own form through
     * showConsentForm with that subscriber's emitter.
     */
    @Override
    public a requestConsent(e_2 activity) {
        return a
                .j(emitter -> showConsentForm(activity, emitter));
    }

    /**
     * The status delivered by requestConsentUpdate is passed to updateConsentStatus, so analytics
     * and mediation are updated only after a successful SDK callback.
     */
    @Override
    public a updateConsentInfo() {
        return requestConsentUpdate(consentInformation)
                .g(this::updateConsentStatus)
                .p();
    }

    private void updateConsentStatus(ConsentStatus consentStatus) {
        setAnalyticsProperties(consentInformation.i(), consentStatus);
        sendMediationConsent(consentInformation);
    }

    /**
     * Analytics exceptions are caught and logged, so a failure here never stops
     * sendMediationConsent from running afterwards.
     */
    private void setAnalyticsProperties(boolean inEea, ConsentStatus consentStatus) {
        try {
            analytics.setUserProperty("consentStatus", consentStatus.name());
            analytics.setUserProperty("inEea", String.valueOf(inEea));
        } catch (Exception e) {
            logger.log("[AdViPr]haOnCr, seUsPr, " + e);
        }
    }

    /**
     * Re-reads status from consentInformation rather than taking the callback value. Example:
     * PERSONALIZED inside the EEA gives gdpr_consent_available true and gdpr "1"; NON_PERSONALIZED
     * outside gives false and "0".
     */
    private void sendMediationConsent(ConsentInformation consentInformation) {
        boolean gdpr = consentInformation.i();
        ConsentStatus consentStatus = consentInformation.c();
        JSONObject consentObject = new JSONObject();
        try {
            consentObject.put("gdpr_consent_available",
                    (consentStatus == ConsentStatus.PERSONALIZED));
            consentObject.put("gdpr", (gdpr ? "1" : "0"));
        } catch (JSONException e) {
            // The object is still handed on below even if a put failed, so it may lack one or both
            // keys.
            logger.log( "[AdViPr]upInMo," + e);
        }
        com.google.ads.mediation.inmobi.d_2.b(consentObject);
    }

    /**
     * Adapts the callback listener into a single-value source: onConsentInfoUpdated emits the
     * status and onFailedToUpdateConsentInfo emits an Exception carrying the SDK's error text.
     */
    public static t<ConsentStatus> requestConsentUpdate(
            ConsentInformation consentInformation) {

        return t
                .e(emitter -> consentInformation
                        .requestConsentInfoUpdate(
                                new String[]{"YOUR_ADMOB_PUBLISHER_ID"},
                                new ConsentInfoUpdateListener() {
                                    @Override
                                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                                        emitter.c(consentStatus);
                                    }

                                    @Override
                                    public void onFailedToUpdateConsentInfo(String error) {
                                        emitter.a(new Exception(error));
                                    }
                                }
                        )
                );
    }

    /**
     * The form is built and m() is called on it before the event stream is subscribed. Listener
     * events are then routed to handleFormEvent, and stream errors are routed to handleError.
     */
    private void showConsentForm(e_2 activity, e.a.b_2 emitter) {
        c.h.k.d_2<ConsentForm, b_2<ConsentFormEvent>> formWithEvents
                = createConsentForm(activity);

        ConsentForm consentForm = formWithEvents.a;
        e.a.n<ConsentFormEvent> consentFormEventO = formWithEvents.b;

        consentForm.m();

        consentFormEventO
                .I(
                        event -> handleFormEvent(consentForm, emitter, event),
                        error -> handleError(emitter, error)
                );
    }

    private void handleError(e.a.b_2 emitter, Throwable error) {
        logger.log("[AdSrv]shCoFo, " + error);
        emitter.a(error);
    }

    /**
     * The returned pair holds the form and the subject its listener feeds. Every callback logs
     * first, then publishes the matching ConsentFormEvent.
     */
    private c.h.k.d_2<ConsentForm, b_2<ConsentFormEvent>> createConsentForm(Context context) {
        b_2<ConsentFormEvent> subject = PublishSubject.R();

        String privacyPolicyUrl = context.getString(R.string.privacy_policy_url);
        final ConsentForm consentForm = new ConsentForm
                .Builder(context, parseUrl(privacyPolicyUrl))
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormError(String s) {
                        logger.log("[AdSrv]crCoFo, err " + s);
                        subject.f(ConsentFormEvent.ERROR);
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        logger.log("[AdSrv]crCoFo, closed " + consentStatus + ", ad3:" + userPrefersAdFree);

                        // Only PERSONALIZED stores true; NON_PERSONALIZED, UNKNOWN or a null
                        // status all store false before CLOSED is published.
                        boolean personalized = consentStatus == ConsentStatus.PERSONALIZED;
                        AdPreferences.INSTANCE.setPersonalizedAds(context, personalized);

                        subject.f(ConsentFormEvent.CLOSED);
                    }

                    @Override
                    public void c() {
                        logger.log("[AdSrv]crCoFo, loaded");
                        subject.f(ConsentFormEvent.LOADED);
                    }

                    @Override
                    public void d() {
                        logger.log("[AdSrv]crCoFo, opened");
                        subject.f(ConsentFormEvent.OPENED);
                    }
                })
                .j()
                .i()
                .g();

        return c.h.k.d_2.a(consentForm, subject);
    }

    /**
     * OPENED is only logged. CLOSED and ERROR share one branch, so a form error finishes the
     * request through emitter.b() rather than failing it.
     */
    private void handleFormEvent(ConsentForm consentForm, e.a.b_2 emitter, ConsentFormEvent event) {
        logger.log("[AdSrv]shCoFo, event=" + event);
        switch (event) {
            case LOADED:
                consentForm.n();
                break;
            case CLOSED:
            case ERROR:
                emitter.b();
                break;
        }
    }

    public enum ConsentFormEvent {
        LOADED,
        OPENED,
        CLOSED,
        ERROR
    }

    /**
     * Returns null when the privacy policy string is not a valid URL, after printing and logging
     * the exception; that null is passed to the form builder.
     */
    private URL parseUrl(String privacyPolicyUrl) {
        URL url = null;
        try {
            url = new URL(privacyPolicyUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            logger.log("[AdSrv]gePrPo, " + e);
        }
        return url;
    }

}
