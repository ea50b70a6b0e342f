package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.List;

/**
 * Stand-in for Play services' AuthorizationRequest: the scopes an app asks access for. The
 * AuthorizationClient stand-in grants whatever is asked, so the request keeps none.
 */
public class AuthorizationRequest {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public Builder setRequestedScopes(List<Scope> requestedScopes) {
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest();
        }
    }
}
