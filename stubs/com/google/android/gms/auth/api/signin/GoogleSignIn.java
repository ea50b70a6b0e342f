package com.google.android.gms.auth.api.signin;

import android.content.Context;

/**
 * Stand-in for Play services' legacy GoogleSignIn. The stand-in keeps no signed-in account.
 */
public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return null;
    }
}
