// Stand-in for the InMobi adapter of Google Mobile Ads mediation (com.google.ads.mediation:inmobi): the members
// the app calls.
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

public class InMobiConsent {
    private static JSONObject consentObject;

    /** Keeps the GDPR consent for later InMobi requests. */
    public static void updateGDPRConsent(JSONObject consent) {
        consentObject = consent;
    }

    public static JSONObject getConsentObj() {
        return consentObject;
    }
}
