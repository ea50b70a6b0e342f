/*
 * Carries an ad network error message and a numeric code; toString joins them, so message m with
 * code 3 reads "m err=3".
 */
package com.quanedex.notepat.ads;

public class AdNetworkException extends Exception {
    private final String message;
    private final int errorCode;

    public AdNetworkException(String message, int errorCode) {
        this.message = message;
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return message + " err=" + getErrorCode();
    }
}
