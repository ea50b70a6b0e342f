// Stand-in for the app's backend at notes-backend.example: a small HTTP server on 127.0.0.1 (JDK
// com.sun.net.httpserver) serving the two endpoints the app calls. /notepad/ddr stores data-deletion
// requests (POST fid, aid) and answers their state (GET fid, aid: 404 when none was sent, else
// {"ps": state ordinal}); /notepad/pwdreset takes password-reset e-mail requests (POST email, token)
// and keeps them as the mail to send. The app is pointed at it by the system property
// "notepat.backend" (the base URL), read where the endpoint addresses are formed.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class NotesBackendServer {
    /** The states of a deletion request, by their ordinals as the app reads them. */
    public static final int PROCESSING = 1;
    public static final int COMPLETE = 2;

    private final HttpServer server;
    private final Map<String, Integer> deletionRequests = new ConcurrentHashMap<>();
    private final List<Map<String, String>> resetMails = new CopyOnWriteArrayList<>();
    private final AtomicInteger connectionsToDrop = new AtomicInteger();
    private final AtomicInteger requests = new AtomicInteger();

    public NotesBackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/notepad/ddr", this::deletion);
        server.createContext("/notepad/pwdreset", this::passwordReset);
        server.start();
        System.setProperty("notepat.backend", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    public void stop() {
        System.clearProperty("notepat.backend");
        server.stop(0);
    }

    /** The deletion of one installation's data was carried out. */
    public void completeDeletion(String fid, String aid) {
        deletionRequests.replace(fid + "/" + aid, COMPLETE);
    }

    public Map<String, Integer> getDeletionRequests() {
        return new HashMap<>(deletionRequests);
    }

    /** The reset e-mails asked for, each with its "email" and "token". */
    public List<Map<String, String>> getResetMails() {
        return new ArrayList<>(resetMails);
    }

    public int getRequestCount() {
        return requests.get();
    }

    /** The next connections break before an answer, as a lost network would. */
    public void dropConnections(int count) {
        connectionsToDrop.set(count);
    }

    private boolean dropped(HttpExchange exchange) {
        requests.incrementAndGet();
        if (connectionsToDrop.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            exchange.close();
            return true;
        }
        return false;
    }

    private void deletion(HttpExchange exchange) throws IOException {
        if (dropped(exchange)) {
            return;
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = parse(readBody(exchange));
            String key = form.get("fid") + "/" + form.get("aid");
            if (form.get("fid") == null || form.get("aid") == null) {
                answer(exchange, 400, "");
                return;
            }
            deletionRequests.putIfAbsent(key, PROCESSING);
            answer(exchange, 200, "{\"ps\":" + deletionRequests.get(key) + "}");
        } else {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            Integer state = deletionRequests.get(query.get("fid") + "/" + query.get("aid"));
            if (state == null) {
                answer(exchange, 404, "");
            } else {
                answer(exchange, 200, "{\"ps\":" + state + "}");
            }
        }
    }

    private void passwordReset(HttpExchange exchange) throws IOException {
        if (dropped(exchange)) {
            return;
        }
        Map<String, String> form = parse(readBody(exchange));
        if (!"POST".equals(exchange.getRequestMethod()) || form.get("email") == null || form.get("token") == null) {
            answer(exchange, 400, "");
            return;
        }
        resetMails.add(form);
        answer(exchange, 200, "");
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return result;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
