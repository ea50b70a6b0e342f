package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Play services' AuthorizationRequest: the scopes an app asks access for.
 */
public class AuthorizationRequest {

    private final List<Scope> requestedScopes;

    private AuthorizationRequest(List<Scope> requestedScopes) {
        this.requestedScopes = requestedScopes;
    }

    public List<Scope> getRequestedScopes() {
        return requestedScopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private List<Scope> requestedScopes = Collections.emptyList();

        public Builder setRequestedScopes(List<Scope> requestedScopes) {
            this.requestedScopes = new ArrayList<>(requestedScopes);
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(requestedScopes);
        }
    }
}
