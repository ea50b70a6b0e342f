/*
 * Logs a message by POSTing its UTF-8 bytes to a fixed URL and reports the outcome through an
 * optional callback. Everything runs on the calling thread, which blocks until the response code
 * arrives or an exception ends the attempt.
 */
package com.teldaria.trackato;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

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
        HttpURLConnection conn = null;
        DataOutputStream wr = null;
        try {
            URL url = new URL(stringUrl);
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            wr = new DataOutputStream(conn.getOutputStream());
            wr.write(postMessage.getBytes("UTF-8"));
            wr.flush();
            wr.close();

            // Call this to make the call.
            int code = conn.getResponseCode();
            if (callback != null) {
                callback.accept(code >= 200 && code < 300);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.accept(false);
            }
            e.printStackTrace();
        } finally {
            // This repeats the close above for the path where write or flush threw before the
            // stream was closed.
            if (wr != null) {
                try {
                    wr.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }


}
