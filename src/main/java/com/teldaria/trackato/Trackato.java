/*
 * Sends text log messages to an HTTP endpoint, either the built-in URL or one given to the
 * constructor. A switch can turn sending off, and tracking starts enabled.
 */
package com.teldaria.trackato;

public class Trackato {

    private final static String TRACKATO_URL = "http://logs.example";
    private String trackatoUrl;
    private LogWriter logWriter;
    private boolean isTrackingEnabled;

    public Trackato() {
        this.trackatoUrl = TRACKATO_URL;
        this.isTrackingEnabled = true;
        this.logWriter = new HttpLogWriter(this.trackatoUrl);
    }

    public Trackato(String trackatoUrl) {
        this.trackatoUrl = trackatoUrl;
        this.isTrackingEnabled = true;
        this.logWriter = new HttpLogWriter(this.trackatoUrl);
    }

    public void track(String msg, Consumer<Boolean> callback) {
        if (isTrackingEnabled) {
            logWriter.save(msg, callback);
        } else {
            if (callback != null) {
                callback.accept(false);
            }
        }
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        isTrackingEnabled = trackingEnabled;
    }
}
