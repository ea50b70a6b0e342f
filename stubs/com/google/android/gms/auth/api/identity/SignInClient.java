package com.google.android.gms.auth.api.identity;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play services' SignInClient. Signing out completes at once; from then on the
 * AuthorizationClient stand-in asks for the user's consent again before it grants access.
 */
public class SignInClient {

    private final Context context;

    SignInClient(Context context) {
        this.context = context;
    }

    public Task<Void> signOut() {
        AuthorizationClient.state(context).edit().putBoolean("signedOut", true).apply();
        return Tasks.forResult(null);
    }
}
