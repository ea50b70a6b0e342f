// Stand-in for the Google Drive v3 server (www.googleapis.com) as DriveBackupService reaches it through
// the real google-api-services-drive client: a small HTTP server on 127.0.0.1 that keeps files in
// memory. It lists files by name in a space (files.list with q "name='...'" and spaces), creates and
// updates files with their content (multipart or resumable upload), returns the content
// (files.get ?alt=media) and deletes files. Requests must carry the bearer token of the sign-in
// stand-in. Point the app at it with the system property notepat.drive.rootUrl = rootUrl().
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveServer {

    /** One stored file. */
    public static class StoredFile {
        public final String id;
        public String name;
        public List<String> parents = new ArrayList<>();
        public byte[] content = new byte[0];
        public long modifiedTime;

        StoredFile(String id) {
            this.id = id;
        }
    }

    /**
     * Only this one fixed header is accepted; the Drive server checks real OAuth access tokens.
     */
    private static final String TOKEN = "Bearer local-access-token";
    private static final Pattern NAME_QUERY = Pattern.compile("name\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'");

    private final HttpServer server;
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    /** Resumable uploads begun and not finished: upload id -> the file's new metadata and method. */
    private final Map<String, Object[]> uploads = new HashMap<>();
    private long clock = System.currentTimeMillis();

    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<StoredFile> files() {
        return new ArrayList<>(files.values());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            if (!TOKEN.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, error(401, "Invalid Credentials"));
                return;
            }
            String method = ex.getRequestHeaders().containsKey("X-HTTP-Method-Override")
                    ? ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") : ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new java.util.zip.GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody()).readAllBytes();
            if (path.equals("/drive/v3/files") && method.equals("GET")) {
                list(ex, query);
            } else if (path.startsWith("/drive/v3/files/")) {
                StoredFile file = files.get(path.substring("/drive/v3/files/".length()));
                if (file == null) {
                    send(ex, 404, error(404, "File not found"));
                } else if (method.equals("DELETE")) {
                    files.remove(file.id);
                    ex.sendResponseHeaders(204, -1);
                } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    ex.sendResponseHeaders(200, file.content.length == 0 ? -1 : file.content.length);
                    ex.getResponseBody().write(file.content);
                } else if (method.equals("GET")) {
                    send(ex, 200, describe(file));
                } else {
                    send(ex, 405, error(405, method));
                }
            } else if (path.startsWith("/upload/drive/v3/files")) {
                upload(ex, method, path.substring("/upload/drive/v3/files".length()), query, body);
            } else {
                send(ex, 404, error(404, path));
            }
        } catch (Exception e) {
            send(ex, 500, error(500, e.toString()));
        } finally {
            ex.close();
        }
    }

    private void list(HttpExchange ex, Map<String, String> query) throws Exception {
        String name = null;
        if (query.containsKey("q")) {
            // Only the first name clause of q is applied, and every other clause, such as trashed
            // = false, is ignored; Drive evaluates the whole query.
            Matcher m = NAME_QUERY.matcher(query.get("q"));
            if (m.find()) {
                name = m.group(1).replace("\\'", "'").replace("\\\\", "\\");
            }
        }
        String space = query.getOrDefault("spaces", "drive");
        List<StoredFile> found = new ArrayList<>();
        for (StoredFile f : files.values()) {
            // spaces is compared as a single value, so a comma-separated list such as
            // drive,appDataFolder matches only files outside appDataFolder; Drive accepts such
            // lists.
            boolean inSpace = space.equals("appDataFolder") == f.parents.contains("appDataFolder");
            if (inSpace && (name == null || name.equals(f.name))) {
                found.add(f);
            }
        }
        // Any other orderBy leaves insertion order; Drive sorts by the keys it is given.
        if ("modifiedTime desc".equals(query.get("orderBy"))) {
            found.sort((a, b) -> Long.compare(b.modifiedTime, a.modifiedTime));
        }
        JSONArray array = new JSONArray();
        for (StoredFile f : found) {
            array.put(describe(f));
        }
        // All matches come back in one response with no nextPageToken, and pageSize is ignored,
        // whereas Drive pages its results.
        send(ex, 200, new JSONObject().put("files", array));
    }

    /** create (POST, no id) or update (PATCH /id): multipart in one request, or resumable in two. */
    private void upload(HttpExchange ex, String method, String idPath, Map<String, String> query, byte[] body)
            throws Exception {
        String id = idPath.startsWith("/") ? idPath.substring(1) : null;
        String type = query.get("uploadType");
        // The second request must carry the whole content: Content-Range chunks, which Drive
        // accepts, are each stored as the complete file here, and the first one ends the session.
        if ("resumable".equals(type) && query.containsKey("upload_id")) {
            Object[] pending = uploads.remove(query.get("upload_id"));
            if (pending == null) {
                send(ex, 404, error(404, "upload"));
                return;
            }
            send(ex, 200, describe(store((String) pending[0], (JSONObject) pending[1], body)));
        } else if ("resumable".equals(type)) {
            if (id != null && !files.containsKey(id)) {
                send(ex, 404, error(404, "File not found"));
                return;
            }
            String uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, new Object[]{id, body.length > 0 ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject()});
            ex.getResponseHeaders().set("Location", rootUrl() + "upload/drive/v3/files" + (id != null ? "/" + id : "")
                    + "?uploadType=resumable&upload_id=" + uploadId);
            ex.sendResponseHeaders(200, -1);
        } else if ("multipart".equals(type)) {
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
            List<byte[]> parts = multipartParts(body, boundary);
            send(ex, 200, describe(store(id, new JSONObject(new String(parts.get(0), StandardCharsets.UTF_8)), parts.get(1))));
        } else if ("media".equals(type)) {
            send(ex, 200, describe(store(id, new JSONObject(), body)));
        } else {
            send(ex, 400, error(400, "uploadType"));
        }
    }

    private StoredFile store(String id, JSONObject metadata, byte[] content) {
        StoredFile file = id != null ? files.get(id) : new StoredFile(UUID.randomUUID().toString());
        if (metadata.has("name")) {
            file.name = metadata.optString("name");
        }
        if (id == null && metadata.has("parents")) {
            JSONArray parents = metadata.optJSONArray("parents");
            for (int i = 0; i < parents.length(); i++) {
                file.parents.add(parents.optString(i));
            }
        }
        file.content = content;
        // Each write moves modifiedTime on by at least one second past the last one, so times
        // never tie; Drive keeps the actual write time.
        clock = Math.max(clock + 1000, System.currentTimeMillis());
        file.modifiedTime = clock;
        files.put(file.id, file);
        return file;
    }

    private static List<byte[]> multipartParts(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            if (start < 0) {
                continue;
            }
            String content = part.substring(start + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            parts.add(content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /**
     * Always these four fields, whatever fields parameter was sent; Drive returns only the fields
     * asked for.
     */
    private static JSONObject describe(StoredFile f) throws org.json.JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("kind", "drive#file").put("id", f.id).put("name", f.name)
                .put("modifiedTime", format.format(new Date(f.modifiedTime)));
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return out;
    }
}
