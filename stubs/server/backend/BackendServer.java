/*
 * Stand-in for the app's backend server (the PHP server behind /i_wxy/, which cannot be had).
 * This file: the HTTP server (com.sun.net.httpserver), request parsing (form posts and
 * multipart uploads), static files, and the API tests use.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The backend server on 127.0.0.1:&lt;port&gt;. It serves:
 * <ul>
 * <li>{@code /i_wxy/<name>.php}, {@code /i_wxy/miniblog/<name>.php}, {@code /i_wxy/group/<name>.php}:
 * the endpoints (see {@link Api}); form posts with one field {@code args} or {@code body} holding
 * JSON, or multipart for upload.php; the reply is JSON (UTF-8);</li>
 * <li>{@code /i_wxy/download.php?attuid=<id>} and {@code /i_wxy/files/<name>}: stored files;</li>
 * <li>{@code /i_wxy/_archive}: internal, the Prosody module mod_asf_archive posts each question-chat
 * stanza here (fields stanza, from, to);</li>
 * <li>{@code /down/AskSchoolFellow.apk}: the file AskSchoolFellow.apk of the data dir (404 without).</li>
 * </ul>
 * All take GET and POST.
 *
 * <p>Run: {@code java backend.BackendServer [port (80)] [data dir (/tmp/asf-backend)]}.
 *
 * <p>API for tests in the same JVM:
 * <ul>
 * <li>{@link #start(File, int)}: starts the server once; later calls return the running
 * instance (whatever their arguments);</li>
 * <li>{@link #get()}: the running instance or null; {@link #stop()} stops it;</li>
 * <li>{@link #store}: the tables ({@code users}, {@code questions}, {@code answers}, {@code chats},
 * {@code follows}, {@code blogs}, {@code likes}, {@code comments}, {@code notices},
 * {@code attachments}, …, see {@link Store}); read them under {@code synchronized (server.store)};</li>
 * <li>{@link #appVersion} (from seed.json, "1.0") and {@link #mustUpdate}: chkversion.php answers
 * 201 when appVersion is newer than the version the app sends; set it to e.g. "2.0" for an update
 * test;</li>
 * <li>{@link #xmpp}: host, port, service name of Prosody; {@code xmpp.enabled = false} turns
 * XMPP off.</li>
 * </ul>
 * The static instance lives in this class's class loader.
 */
public final class BackendServer {
    private static BackendServer instance;

    public final Store store;
    public final Xmpp xmpp = new Xmpp();
    public final int port;
    public final File dataDir;
    public volatile String appVersion;
    public volatile int mustUpdate;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Api api;

    /** One request: its form fields, the JSON of args/body, an uploaded file. */
    static final class Req {
        String name;
        final Map<String, String> form = new LinkedHashMap<>();
        JsonObject args = new JsonObject();
        String fileName;
        byte[] fileData;
        /** Work done after the reply is computed and the store lock is released (XMPP). */
        final List<Runnable> after = new ArrayList<>();
    }

    private BackendServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        this.port = port;
        dataDir.mkdirs();
        store = new Store(dataDir);
        appVersion = store.seed.has("appVersion") ? store.seed.get("appVersion").getAsString() : "1.0";
        mustUpdate = store.seed.has("mustUpdate") ? store.seed.get("mustUpdate").getAsInt() : 0;
        api = new Api(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        log("listening on 127.0.0.1:" + port + ", data in " + dataDir.getAbsolutePath());
    }

    /** Starts the server, or returns the one already running. */
    public static synchronized BackendServer start(File dataDir, int port) throws IOException {
        if (instance == null) instance = new BackendServer(dataDir, port);
        return instance;
    }

    /** The running server, or null. */
    public static synchronized BackendServer get() {
        return instance;
    }

    /** Stops the running server. */
    public static synchronized void stop() {
        if (instance == null) return;
        instance.http.stop(0);
        instance.pool.shutdownNow();
        instance.xmpp.shutdown();
        instance = null;
    }

    public static void main(String[] a) throws IOException {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 80;
        File dir = new File(a.length > 1 ? a[1] : "/tmp/asf-backend");
        start(dir, port);
    }

    static void log(String s) {
        System.err.println("backend: " + s);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/down/AskSchoolFellow.apk")) {
                File f = new File(dataDir, "AskSchoolFellow.apk");
                if (!f.isFile()) f = new File(dataDir, "down/AskSchoolFellow.apk");
                sendFile(ex, f, "application/vnd.android.package-archive");
                return;
            }
            if (!path.startsWith("/i_wxy/")) {
                sendJson(ex, 404, Api.fail(404, "not found"));
                return;
            }
            String name = path.substring("/i_wxy/".length());
            if (name.startsWith("files/")) {
                String file = name.substring("files/".length());
                if (!file.matches("[A-Za-z0-9_.-]+")) {
                    sendJson(ex, 404, Api.fail(404, "not found"));
                    return;
                }
                File f = new File(store.filesDir(), file);
                sendFile(ex, f, contentType(file));
                return;
            }
            Req r;
            try {
                r = parse(ex);
            } catch (RuntimeException e) {
                sendJson(ex, 400, Api.fail(400, "请求参数错误: " + e.getMessage()));
                return;
            }
            r.name = name;
            if (name.equals("download.php")) {
                File f;
                synchronized (store) {
                    f = api.attachmentFile(r.form.get("attuid"));
                }
                if (f == null) sendJson(ex, 404, Api.fail(404, "no such attachment"));
                else sendFile(ex, f, contentType(f.getName()));
                return;
            }
            Api.Handler h = api.routes.get(name);
            if (h == null) {
                log("unknown endpoint " + name);
                sendJson(ex, 404, Api.fail(404, "unknown endpoint " + name));
                return;
            }
            JsonObject reply;
            synchronized (store) {
                try {
                    reply = h.handle(r);
                } finally {
                    store.save();
                }
            }
            for (Runnable run : r.after) {
                try {
                    run.run();
                } catch (RuntimeException e) {
                    log("after " + name + ": " + e);
                }
            }
            synchronized (store) {
                store.save();
            }
            sendJson(ex, 200, reply);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendJson(ex, 500, Api.fail(500, String.valueOf(e)));
            } catch (IOException ignored) {
                // client gone
            }
        } finally {
            ex.close();
        }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) parseForm(query, r.form);
        byte[] body = readAll(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
            parseMultipart(body, boundary(ct), r);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.form);
        }
        String json = r.form.containsKey("args") ? r.form.get("args") : r.form.get("body");
        if (json != null && !json.trim().isEmpty() && !json.equals("null")) {
            JsonElement e = new JsonParser().parse(json);
            if (e.isJsonObject()) r.args = e.getAsJsonObject();
        }
        return r;
    }

    private static void parseForm(String s, Map<String, String> out) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String boundary(String ct) {
        for (String p : ct.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring("boundary=".length());
                if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1) b = b.substring(1, b.length() - 1);
                return b;
            }
        }
        throw new IllegalArgumentException("multipart without boundary");
    }

    /** multipart/form-data: text fields go to form, the part with a filename is the upload. */
    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            while (start < body.length && (body[start] == '\r' || body[start] == '\n')) start++;
            int headEnd = indexOf(body, crlf2, start);
            if (headEnd < 0) break;
            String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataStart = headEnd + crlf2.length;
            int end = indexOf(body, next, dataStart);
            if (end < 0) end = body.length;
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, end);
            String name = null, filename = null;
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase().startsWith("content-disposition:")) continue;
                name = headerParam(line, "name");
                filename = headerParam(line, "filename");
            }
            if (filename != null) {
                r.fileName = filename;
                r.fileData = data;
                if (name != null) r.form.put(name + ".filename", filename);
            } else if (name != null) {
                r.form.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = end < body.length ? end + 2 : -1;
        }
    }

    private static String headerParam(String line, String key) {
        for (String p : line.split(";")) {
            p = p.trim();
            if (p.startsWith(key + "=")) {
                String v = p.substring(key.length() + 1);
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, int code, JsonObject o) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange ex, File f, String type) throws IOException {
        if (f == null || !f.isFile()) {
            send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : data.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        }
    }

    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("jpeg", "image/jpeg");
        TYPES.put("png", "image/png");
        TYPES.put("gif", "image/gif");
        TYPES.put("amr", "audio/amr");
        TYPES.put("mp3", "audio/mpeg");
        TYPES.put("apk", "application/vnd.android.package-archive");
    }

    static String contentType(String name) {
        int dot = name.lastIndexOf('.');
        String t = dot < 0 ? null : TYPES.get(name.substring(dot + 1).toLowerCase());
        return t == null ? "application/octet-stream" : t;
    }
}
