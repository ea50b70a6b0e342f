package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play services' AuthorizationClient. There is no Google account on this device:
 * the stand-in grants the requested scopes at once, with no consent screen, and a local access
 * token that only a local server replacement accepts. After a sign-out (SignInClient) it answers
 * with a resolution instead: a pending intent of a consent screen that the app starts for a
 * result; a result intent from it is the user's consent and grants access again.
 */
public class AuthorizationClient {

    static final String LOCAL_ACCESS_TOKEN = "local-access-token";
    /** The stand-in consent screen's action; no activity has it, so a test gives the answer. */
    static final String CONSENT_ACTION = "stand-in.gms.auth.CONSENT";

    private final Context context;

    AuthorizationClient(Context context) {
        this.context = context;
    }

    /** Where the stand-in keeps, per device, that the user signed out. */
    static SharedPreferences state(Context context) {
        return context.getSharedPreferences("gms_auth_stand_in", Context.MODE_PRIVATE);
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        if (state(context).getBoolean("signedOut", false)) {
            return Tasks.forResult(new AuthorizationResult(null, PendingIntent.getActivity(context, 0,
                    new Intent(CONSENT_ACTION), PendingIntent.FLAG_IMMUTABLE)));
        }
        return Tasks.forResult(new AuthorizationResult(LOCAL_ACCESS_TOKEN, null));
    }

    /** The consent screen's answer: its result intent grants access; none (cancelled) fails. */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        if (data == null) {
            throw new ApiException(16, "no authorization result in this intent");
        }
        state(context).edit().remove("signedOut").apply();
        return new AuthorizationResult(LOCAL_ACCESS_TOKEN, null);
    }
}
