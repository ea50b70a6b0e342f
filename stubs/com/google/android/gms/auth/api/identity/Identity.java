package com.google.android.gms.auth.api.identity;

import android.content.Context;

/**
 * Stand-in for Play services' Identity: the entry point to the sign-in and authorization
 * stand-ins.
 */
public final class Identity {

    private Identity() {
    }

    public static SignInClient getSignInClient(Context context) {
        return new SignInClient(context);
    }

    public static AuthorizationClient getAuthorizationClient(Context context) {
        return new AuthorizationClient(context);
    }
}
