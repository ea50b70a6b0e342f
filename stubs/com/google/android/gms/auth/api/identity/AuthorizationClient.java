package com.google.android.gms.auth.api.identity;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' AuthorizationClient. There is no Google account on this device:
 * the stand-in grants the requested scopes at once, with no consent screen, and a local access
 * token that only a local server replacement accepts.
 */
public class AuthorizationClient {

    static final String LOCAL_ACCESS_TOKEN = "local-access-token";

    AuthorizationClient() {
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        List<String> scopes = new ArrayList<>();
        for (Scope scope : request.getRequestedScopes()) {
            scopes.add(scope.getScopeUri());
        }
        return Tasks.forResult(new AuthorizationResult(LOCAL_ACCESS_TOKEN, scopes, null));
    }

    /** The stand-in never starts a consent screen, so no intent carries a result. */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        throw new ApiException(8, "no authorization result in this intent");
    }
}
