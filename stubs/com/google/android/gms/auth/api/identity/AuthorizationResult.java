package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

/**
 * Stand-in for Play services' AuthorizationResult: the access token, or a pending intent when the
 * user still has to consent (after a sign-out).
 */
public class AuthorizationResult {

    private final String accessToken;
    private final PendingIntent pendingIntent;

    AuthorizationResult(String accessToken, PendingIntent pendingIntent) {
        this.accessToken = accessToken;
        this.pendingIntent = pendingIntent;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public boolean hasResolution() {
        return pendingIntent != null;
    }
}
