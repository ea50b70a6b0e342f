// Stand-in for the app's web config server (https://notes.example/notepad/kokonfig, read by
// app.config.WebConfigSource through net.HttpClient): a tiny HTTP server on 127.0.0.1. A POST or PUT
// to /notepad/kokonfig stores its body as the config JSON; a GET returns the stored JSON (404 while
// none was given) and keeps the query it came with, so the requests can be listed.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ConfigServer implements AutoCloseable {
    public static final String PATH = "/notepad/kokonfig";

    private final HttpServer server;
    private final List<String> queries = new ArrayList<>();
    private String config;

    public ConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The address of the config, as the app's settings take it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** The query strings of the GET requests received so far, oldest first. */
    public synchronized List<String> queries() {
        return new ArrayList<>(queries);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        int code;
        byte[] body;
        synchronized (this) {
            if ("POST".equals(method) || "PUT".equals(method)) {
                config = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                code = 200;
                body = new byte[0];
            } else if ("GET".equals(method)) {
                queries.add(exchange.getRequestURI().getRawQuery());
                code = config == null ? 404 : 200;
                body = (config == null ? "" : config).getBytes(StandardCharsets.UTF_8);
            } else {
                code = 405;
                body = new byte[0];
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
