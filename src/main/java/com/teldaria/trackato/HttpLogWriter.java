package com.teldaria.trackato;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends each message as the raw body of an HTTP POST to the URL given at construction.
 */
class HttpLogWriter implements LogWriter{

    private String logUrl;

    public HttpLogWriter(String logUrl) {
        this.logUrl = logUrl;
    }

    @Override
    public void save(String msg, Consumer<Boolean> callback) {
        postMessage(logUrl, msg, callback);
    }

    private void postMessage(String stringUrl, String postMessage, Consumer<Boolean> callback) {
        try {
            URL url = new URL(stringUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postMessage);
            wr.flush();
            wr.close();

            // Call this to make the call.
            conn.getResponseMessage();
            if (callback != null) {
                callback.accept(true);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.accept(false);
            }
            e.printStackTrace();
        }
    }


}
