package com.ralnoro.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralnoro.basis.GV;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small working replacement for the app's backend, which cannot be had. One program on a loopback
 * port serves:
 * <ul>
 * <li>every call of basis.NetCall, as POST /&lt;call name&gt; (form fields, the session token in "token"),
 * doing the work on in-memory state seeded from seed.json (see {@link Api});</li>
 * <li>the STS token that MyOSSAuthCredentialsProvider reads, at /sts;</li>
 * <li>an OSS object store for bucket my-hangzhou, as the Aliyun Android SDK sends requests to an IP
 * endpoint (path style: /my-hangzhou/&lt;key&gt;): put, get, head, list with prefix, delete;</li>
 * <li>a CDN at /cdn/&lt;key&gt; serving the stored objects, so that cdn_url (base + "/cdn/" + app path)
 * plus a path is the object GV.app_path plus that path;</li>
 * <li>the user policy page at /policy.html.</li>
 * </ul>
 * The seeded posts' media (HLS clips, pictures, head photos, music) are made at start with ffmpeg and
 * in code.
 */
public class WeShowServer {
    static final String BUCKET = "my-hangzhou";

    private final HttpServer http;
    private final ExecutorService pool;
    private final Api api;
    private final ObjectStore store = new ObjectStore();
    private final Set<String> stsTokens = new HashSet<>();
    private final String policy;
    private final String baseUrl;

    private WeShowServer(int port) throws IOException {
        Model.Seed seed = new Gson().fromJson(readSeed(), Model.Seed.class);
        policy = seed.policy;
        api = new Api(seed, store);
        seedMedia(seed);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        api.cdnUrl = baseUrl + "/cdn/" + seed.app_path;
    }

    /** Starts a server on the loopback port (0: a free port). */
    public static WeShowServer start(int port) {
        try {
            return new WeShowServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("WeShowServer cannot start: " + e, e);
        }
    }

    public static WeShowServer start() {
        return start(0);
    }

    /** http://127.0.0.1:&lt;port&gt; */
    public String getBaseUrl() {
        return baseUrl;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Points the app's outside addresses (its server, STS server, OSS endpoint, policy page) here. */
    public WeShowServer pointApp() {
        GV.server_url = baseUrl;
        GV.sts_server_url = baseUrl + "/sts";
        GV.oss_endpoint = baseUrl;
        GV.user_policy_url = baseUrl + "/policy.html";
        return this;
    }

    /** The code the last sendSms sent to this mobile (what the phone received). */
    public String smsCode(String mobile) {
        return api.smsCode(mobile);
    }

    /** Whether bucket my-hangzhou holds the object with this key. */
    public boolean hasObject(String key) {
        return store.exists(key);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        WeShowServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8686);
        System.out.println("WeShowServer running at " + s.getBaseUrl() + " (cdn " + s.api.cdnUrl + ", sts "
                + s.getBaseUrl() + "/sts, oss endpoint " + s.getBaseUrl() + ", bucket " + BUCKET + ")");
    }

    // ---------------------------------------------------------------- seed

    private static String readSeed() throws IOException {
        try (InputStream in = WeShowServer.class.getResourceAsStream("seed.json")) {
            if (in != null) return new String(readAll(in), StandardCharsets.UTF_8);
        }
        String rel = "stubs/com/ralnoro/server/seed.json";
        try {
            // the classes folder is <project>/target/classes: the seed stays in the source folder
            File classes = new File(WeShowServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File f = new File(classes.getParentFile().getParentFile(), rel);
            if (f.exists()) return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // fall through to the working directory
        }
        return new String(Files.readAllBytes(new File(System.getProperty("user.dir"), rel).toPath()), StandardCharsets.UTF_8);
    }

    private void seedMedia(Model.Seed seed) {
        String app = seed.app_path;
        for (Model.Video v : seed.videos) {
            String folder = app + "/videos/playlist" + v.id + "/";
            if ("picture".equals(v.media)) {
                int n = v.numOfPictures == null ? 0 : v.numOfPictures;
                for (int i = 1; i <= n; i++) store.put(folder + "IMG" + i + ".jpg", SeedMedia.picture(i, v.id + i, 180, 320, "jpg"), null);
            } else {
                for (Map.Entry<String, byte[]> e : SeedMedia.hls("video", 440).entrySet()) store.put(folder + e.getKey(), e.getValue(), null);
                store.put(folder + "cover.jpg", SeedMedia.picture(1, v.id, 180, 320, "jpg"), null);
            }
        }
        for (Model.Music m : seed.musics) {
            for (Map.Entry<String, byte[]> e : SeedMedia.hls("music", 220 + 110 * m.id).entrySet()) {
                store.put(app + "/musics/playlist" + m.id + "/" + e.getKey(), e.getValue(), null);
            }
        }
        for (Model.User u : seed.users) {
            if (Boolean.TRUE.equals(u.headPhoto)) store.put(app + "/users/head-" + u.id + ".png", SeedMedia.picture(u.id, u.id, 64, 64, "png"), null);
        }
        for (Model.Product p : seed.products) {
            int n = p.numOfPhotos == null ? 0 : p.numOfPhotos;
            for (int i = 1; i <= n; i++) store.put(app + "/products/product" + p.id + "/photo" + i + ".jpg", SeedMedia.picture(i, p.id + i, 240, 240, "jpg"), null);
        }
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host != null && host.startsWith(BUCKET + ".")) {
                oss(ex, decode(path.substring(1)));
            } else if (path.equals("/" + BUCKET) || path.startsWith("/" + BUCKET + "/")) {
                oss(ex, path.length() > BUCKET.length() + 2 ? decode(path.substring(BUCKET.length() + 2)) : "");
            } else if (path.startsWith("/cdn/")) {
                cdn(ex, decode(path.substring(5)));
            } else if (path.equals("/sts")) {
                sts(ex);
            } else if (path.equals("/policy.html")) {
                send(ex, 200, "text/html; charset=utf-8", policy.getBytes(StandardCharsets.UTF_8));
            } else {
                apiCall(ex, path.substring(1));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static String decode(String s) {
        return urlDecode(s.replace("+", "%2B"));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (body == null || body.length == 0 || head) {
            if (head && body != null) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    // ---------------------------------------------------------------- NetCall calls

    private void apiCall(HttpExchange ex, String method) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            Multipart.parse(body, type, params, files);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) parseForm(query, params);
        JsonObject reply = api.call(method, params, files);
        if (reply == null) {
            send(ex, 404, "text/plain", ("no call " + method).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void parseForm(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = urlDecode(i < 0 ? pair : pair.substring(0, i));
            String v = i < 0 ? "" : urlDecode(pair.substring(i + 1));
            into.putIfAbsent(k, v);
        }
    }

    // ---------------------------------------------------------------- STS

    private static String iso(long t, boolean millis) {
        SimpleDateFormat f = new SimpleDateFormat(millis ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    private void sts(HttpExchange ex) throws IOException {
        JsonObject o = new JsonObject();
        String token = UUID.randomUUID().toString().replace("-", "");
        synchronized (stsTokens) {
            stsTokens.add(token);
        }
        o.addProperty("StatusCode", 200);
        o.addProperty("AccessKeyId", "STS." + token.substring(0, 16));
        o.addProperty("AccessKeySecret", token.substring(16));
        o.addProperty("SecurityToken", token);
        o.addProperty("Expiration", iso(System.currentTimeMillis() + 3600_000L, false));
        send(ex, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- OSS

    private static String xmlEscape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void ossError(HttpExchange ex, int status, String code, String message, String key) throws IOException {
        String id = UUID.randomUUID().toString();
        ex.getResponseHeaders().set("x-oss-request-id", id);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + id + "</RequestId><HostId>127.0.0.1</HostId>"
                + (key == null ? "" : "<Key>" + xmlEscape(key) + "</Key>") + "</Error>";
        send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private void oss(HttpExchange ex, String key) throws IOException {
        Headers h = ex.getRequestHeaders();
        String token = h.getFirst("x-oss-security-token");
        boolean known;
        synchronized (stsTokens) {
            known = token != null && stsTokens.contains(token);
        }
        // Only the x-oss-security-token header is checked, and the Authorization signature is
        // never read, unlike OSS, which also checks that signature against the access key secret
        // and rejects a request whose signature does not match. A token issued at /sts also stays
        // valid here after its Expiration has passed.
        if (!known) {
            ossError(ex, 403, "InvalidAccessKeyId", "The security token you provided is not valid.", null);
            return;
        }
        ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
        String method = ex.getRequestMethod();
        if (key.isEmpty()) {
            if (!method.equals("GET")) {
                ossError(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", null);
                return;
            }
            list(ex);
            return;
        }
        // Only the method and the key choose the action, and query parameters are not read. A part
        // upload (a PUT with partNumber and uploadId) is therefore stored as the whole object,
        // unlike OSS, where such parameters select other operations such as multipart upload.
        switch (method) {
            case "PUT": {
                byte[] data = readAll(ex.getRequestBody());
                // Only the body and Content-Type are kept. Here x-oss-meta-* headers and
                // Content-MD5 are ignored, unlike OSS, which stores user metadata and rejects a
                // body whose MD5 does not match.
                ObjectStore.Obj o = store.put(key, data, h.getFirst("Content-Type"));
                ex.getResponseHeaders().set("ETag", "\"" + o.etag + "\"");
                send(ex, 200, null, null);
                return;
            }
            case "GET":
            case "HEAD": {
                ObjectStore.Obj o = store.get(key);
                if (o == null) {
                    ossError(ex, 404, "NoSuchKey", "The specified key does not exist.", key);
                    return;
                }
                ex.getResponseHeaders().set("ETag", "\"" + o.etag + "\"");
                ex.getResponseHeaders().set("Last-Modified", httpDate(o.lastModified));
                // The whole object is sent here even when a Range header is present, unlike OSS,
                // which answers a range with 206 and the requested bytes; only the /cdn path
                // handles ranges.
                send(ex, 200, o.contentType, o.data);
                return;
            }
            case "DELETE":
                store.delete(key);
                send(ex, 204, null, null);
                return;
            default:
                ossError(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", key);
        }
    }

    private static String httpDate(long t) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(t));
    }

    private void list(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (ex.getRequestURI().getRawQuery() != null) parseForm(ex.getRequestURI().getRawQuery(), q);
        String prefix = q.getOrDefault("prefix", "");
        String marker = q.getOrDefault("marker", "");
        int max = 100;
        try {
            // max-keys is used as given with no upper bound, unlike OSS, which allows at most
            // 1000.
            if (q.containsKey("max-keys")) max = Integer.parseInt(q.get("max-keys"));
        } catch (NumberFormatException ignored) {
            // keeps the default of 100
        }
        List<Map.Entry<String, ObjectStore.Obj>> found = store.list(prefix, marker, max);
        boolean truncated = found.size() > max;
        if (truncated) found = found.subList(0, max);
        // The delimiter parameter is not read: Delimiter is always empty and no CommonPrefixes are
        // listed, unlike OSS, which groups keys that share a delimiter into CommonPrefixes.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult><Name>")
                .append(BUCKET).append("</Name><Prefix>").append(xmlEscape(prefix)).append("</Prefix><Marker>")
                .append(xmlEscape(marker)).append("</Marker><MaxKeys>").append(max).append("</MaxKeys><Delimiter></Delimiter><IsTruncated>")
                .append(truncated).append("</IsTruncated>");
        if (truncated) sb.append("<NextMarker>").append(xmlEscape(found.get(found.size() - 1).getKey())).append("</NextMarker>");
        for (Map.Entry<String, ObjectStore.Obj> e : found) {
            sb.append("<Contents><Key>").append(xmlEscape(e.getKey())).append("</Key><LastModified>")
                    .append(iso(e.getValue().lastModified, true)).append("</LastModified><ETag>\"").append(e.getValue().etag)
                    .append("\"</ETag><Type>Normal</Type><Size>").append(e.getValue().data.length)
                    .append("</Size><StorageClass>Standard</StorageClass><Owner><ID>weshow</ID><DisplayName>weshow</DisplayName></Owner></Contents>");
        }
        sb.append("</ListBucketResult>");
        send(ex, 200, "application/xml", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- CDN

    private void cdn(HttpExchange ex, String key) throws IOException {
        ObjectStore.Obj o = store.get(key);
        if (o == null || !(ex.getRequestMethod().equals("GET") || ex.getRequestMethod().equals("HEAD"))) {
            send(ex, 404, "text/plain", ("not found: " + key).getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("ETag", "\"" + o.etag + "\"");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            int len = o.data.length;
            int from = r[0].isEmpty() ? Math.max(0, len - Integer.parseInt(r[1])) : Integer.parseInt(r[0]);
            int to = r[0].isEmpty() || r[1].isEmpty() ? len - 1 : Math.min(len - 1, Integer.parseInt(r[1]));
            if (from >= len || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                send(ex, 416, null, null);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
            ByteArrayOutputStream part = new ByteArrayOutputStream();
            part.write(o.data, from, to - from + 1);
            send(ex, 206, o.contentType, part.toByteArray());
            return;
        }
        send(ex, 200, o.contentType, o.data);
    }
}
