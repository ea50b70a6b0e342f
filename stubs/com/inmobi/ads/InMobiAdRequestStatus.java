// Stand-in for the InMobi SDK (com.inmobi.monetization:inmobi-ads): the members the app calls. Every load
// serves a plain placeholder ad, delivered on the main thread as the SDK delivers its callbacks.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    private final StatusCode statusCode;

    public InMobiAdRequestStatus(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return statusCode == StatusCode.NO_FILL ? "Ad request successful but no ad served." : statusCode.name();
    }

    public enum StatusCode {
        NO_ERROR, NETWORK_UNREACHABLE, NO_FILL, REQUEST_INVALID, REQUEST_PENDING, REQUEST_TIMED_OUT, INTERNAL_ERROR,
        SERVER_ERROR
    }
}
