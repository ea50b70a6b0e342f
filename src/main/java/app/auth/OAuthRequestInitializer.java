/*
 * Adapts a Credentials object to HTTP client requests: initialize copies the credentials' request
 * metadata into each request's headers and registers this object as the request's handler for
 * unsuccessful responses. When a response fails, handleResponse decides whether the token needs
 * refreshing, from a Bearer challenge carrying error=invalid_token or, without a Bearer challenge,
 * from status 401. It then refreshes the shared credentials and re-runs initialize, so a retried
 * request carries the new headers.
 */
package app.auth;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.util.GenericData;
import com.google.api.client.util.Preconditions;
import com.google.auth.Credentials;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class OAuthRequestInitializer implements HttpRequestInitializer, HttpUnsuccessfulResponseHandler {

    private static final Logger LOG = Logger.getLogger(OAuthRequestInitializer.class.getName());

    /**
     * Used with find(), so it matches anywhere in a challenge, with optional whitespace and
     * quotes; for example Bearer realm="x", error="invalid_token" matches.
     */
    private static final Pattern INVALID_TOKEN_PATTERN =
            Pattern.compile("\\s*error\\s*=\\s*\"?invalid_token\"?");

    private final Credentials credentials;

    public OAuthRequestInitializer(Credentials credentials) {
        // Rejecting null here means every later call can use credentials without a null check.
        Preconditions.checkNotNull(credentials);
        this.credentials = credentials;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    @Override
    public void initialize(HttpRequest request) throws IOException {
        // Registering on every request routes failed responses back to handleResponse, which in
        // turn calls initialize again.
        request.setUnsuccessfulResponseHandler(this);
        if (credentials.hasRequestMetadata()) {
            GenericData headers = request.getHeaders();
            // Metadata may depend on the target URI; null is passed when the request has no URL.
            URI uri = request.getUrl() != null ? request.getUrl().toURI() : null;
            Map<String, List<String>> map = credentials.getRequestMetadata(uri);
            if (map != null) {
                for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                    String headerName = entry.getKey();
                    // Each value list is copied into a new list, and put replaces any existing
                    // header of the same name, so a retry overwrites the stale value.
                    List<String> requestMetadata = new ArrayList();
                    requestMetadata.addAll((Collection) entry.getValue());
                    headers.put(headerName, requestMetadata);
                }
            }
        }
    }

    @Override
    public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry) {
        boolean refreshToken;
        boolean receivedInvalidToken = false;
        boolean bearerTokenAuth = false;
        List<String> authenticateAsList = response.getHeaders().getAuthenticateAsList();
        if (authenticateAsList != null) {
            // Only the first challenge that starts with "Bearer " is examined, because of the
            // break.
            for (String scheme : authenticateAsList) {
                if (scheme.startsWith("Bearer ")) {
                    bearerTokenAuth = true;
                    receivedInvalidToken = INVALID_TOKEN_PATTERN.matcher(scheme).find();
                    break;
                }
            }
        }
        // With a Bearer challenge, only invalid_token triggers a refresh, so a 401 with
        // error="insufficient_scope" is not refreshed; without one, any 401 is.
        if (bearerTokenAuth) {
            refreshToken = receivedInvalidToken;
        } else {
            refreshToken = response.getStatusCode() == 401;
        }
        if (!refreshToken) {
            return false;
        }
        try {
            this.credentials.refresh();
            initialize(request);
            // Returning true reports the response as handled, with fresh headers now set on the
            // request.
            return true;
        } catch (IOException exception) {
            // A failed refresh is logged and reported as not handled.
            LOG.log(Level.SEVERE, "unable to refresh token", exception);
            return false;
        }
    }
}
