package net;

import android.text.TextUtils;

import app.support.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.reactivex.Single;

/**
 * Small HTTP client over HttpURLConnection. Each call sends its request when the Single is
 * subscribed, on the subscribing thread, and emits the response whatever its status code;
 * connection failures are emitted as errors.
 */
public class HttpClient {
    private static final int TIMEOUT_MS = 15000;

    /** GET with the given query string ("a=1&b=2") appended to the URL. */
    public Single<HttpResponse2> request(URL url, String query) {
        return Single.fromCallable(() -> execute(withQuery(url, query), "GET", null));
    }

    /** GET with the map's entries as URL-encoded query parameters. */
    public Single<HttpResponse2> get(URL url, Map<String, String> params) {
        return Single.fromCallable(() -> execute(withQuery(url, encode(params)), "GET", null));
    }

    /** POST of a form body ("a=1&b=2"). */
    public Single<HttpResponse2> post(URL url, String body) {
        return Single.fromCallable(() -> execute(url, "POST", body));
    }

    private static URL withQuery(URL url, String query) throws IOException {
        if (query == null || query.isEmpty()) {
            return url;
        }
        String separator = url.getQuery() == null ? "?" : "&";
        return new URL(url.toString() + separator + query);
    }

    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        List<String> pairs = new ArrayList<>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String value = String.valueOf(entry.getValue()); // a missing value goes as "null", as in the form bodies
                pairs.add(URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"));
            }
        }
        return TextUtils.join("&", pairs);
    }

    private static HttpResponse2 execute(URL url, String method, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new HttpResponse2(code, connection.getResponseMessage(), connection.getHeaderField(0), read(in));
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            AppUtils.copyStream(stream, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
