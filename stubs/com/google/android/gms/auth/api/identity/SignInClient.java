package com.google.android.gms.auth.api.identity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play services' SignInClient. The stand-in keeps no signed-in account, so signing
 * out has nothing to clear and completes at once.
 */
public class SignInClient {

    SignInClient() {
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
