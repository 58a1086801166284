// Stand-in for the app's own API server (API_ROOT) and the community service (HL_API_ROOT):
// a small HTTPS server on localhost that the tests and the app's start run against.
// This file: start-up, TLS, routing, request/response helpers and the JSON helpers the handlers share.
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public final class StubServer {
    public static final int DEFAULT_PORT = 8443;
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().setPrettyPrinting().create();
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    private static HttpsServer started;

    private StubServer() {}

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Stub server listening on https://localhost:" + port + "/api and /hl/api/v2.0/ (data: " + Store.dataDir() + ")");
    }

    /** Starts the server once per JVM on port 8443, in daemon threads, unless something already listens there. */
    public static synchronized void ensureStarted() {
        if (started != null || listening(DEFAULT_PORT)) return;
        CompletableFuture<HttpsServer> f = new CompletableFuture<>();
        Thread t = new Thread(() -> {
            try { f.complete(start(DEFAULT_PORT)); } catch (Throwable e) { f.completeExceptionally(e); }
        }, "stub-server-start");
        // threads inherit the daemon flag, so the server's dispatcher thread is a daemon too
        t.setDaemon(true);
        t.start();
        try {
            started = f.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("Stub server did not start", e);
        }
    }

    static boolean listening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static HttpsServer start(int port) throws Exception {
        Store.load();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        boolean daemon = Thread.currentThread().isDaemon();
        server.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(daemon);
            return t;
        }));
        server.createContext("/", StubServer::dispatch);
        server.start();
        started = server;
        return server;
    }

    static SSLContext sslContext() throws Exception {
        Path ks = Paths.get(System.getProperty("stub.keystore", "target/stub-tls.p12"));
        char[] pw = "changeit".toCharArray();
        if (!Files.exists(ks)) makeKeystore(ks);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { store.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        // sets up the JDK's TLS tables now: once Robolectric puts Conscrypt first, they fail on its EC parameters
        ctx.createSSLEngine();
        return ctx;
    }

    // a standalone start has no build to make the certificate, so make it the same way the build does
    static void makeKeystore(Path ks) throws Exception {
        if (ks.toAbsolutePath().getParent() != null) Files.createDirectories(ks.toAbsolutePath().getParent());
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", ks.toString(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed for " + ks);
    }

    // ---------------------------------------------------------------- routing

    interface Handler { Object handle(Req r) throws Exception; }

    record Route(String method, Pattern pattern, Handler handler) {}

    static final List<Route> ROUTES = new ArrayList<>();

    /** Registers a route; path is a regex over the path after the area prefix, matched case-insensitively. */
    static void on(String method, String path, Handler h) {
        ROUTES.add(new Route(method, Pattern.compile(path, Pattern.CASE_INSENSITIVE), h));
    }

    static {
        Accounts.routes();
        Orgs.routes();
        Events.routes();
        Social.routes();
        Services.routes();
    }

    static void dispatch(HttpExchange ex) throws IOException {
        Req r = null;
        try {
            r = new Req(ex);
            Object result = null;
            boolean pathMatched = false;
            Route hit = null;
            for (Route route : ROUTES) {
                Matcher m = route.pattern.matcher(r.path);
                if (!m.matches()) continue;
                pathMatched = true;
                if (!route.method.equalsIgnoreCase(r.method)) continue;
                r.matcher = m;
                hit = route;
                break;
            }
            if (hit == null) throw new Http(pathMatched ? 405 : 404, "No route for " + r.method + " " + r.path);
            synchronized (Store.LOCK) {
                result = hit.handler.handle(r);
                // data keeps links relative ("/img/..."); answers carry them absolute, on the origin the client used
                if (result instanceof JsonElement j) result = Store.absolutize(j, r.origin());
            }
            send(ex, result);
        } catch (Http e) {
            JsonObject body = e.body != null ? e.body : obj("message", e.getMessage());
            send(ex, new Resp(e.status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, new Resp(500, "application/json", GSON.toJson(obj("message", String.valueOf(e))).getBytes(StandardCharsets.UTF_8)));
        } finally {
            if (r != null && Boolean.getBoolean("stub.log")) System.out.println(r.method + " " + r.rawUri);
            ex.close();
        }
    }

    static void send(HttpExchange ex, Object result) throws IOException {
        Resp resp;
        if (result instanceof Resp rr) resp = rr;
        else if (result == null) resp = new Resp(200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        else resp = new Resp(200, "application/json; charset=utf-8", GSON.toJson((JsonElement) result).getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", resp.type);
        if (resp.status == 204 || ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.sendResponseHeaders(resp.status, -1);
        } else {
            ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
            if (resp.body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(resp.body); }
        }
    }

    record Resp(int status, String type, byte[] body) {}

    static final class Http extends RuntimeException {
        final int status;
        final JsonObject body;
        Http(int status, String message) { this(status, message, null); }
        Http(int status, String message, JsonObject body) { super(message); this.status = status; this.body = body; }
    }

    /** One request: path (after the area prefix), query, body, the caller's account if any. */
    static final class Req {
        final HttpExchange ex;
        final String method, rawUri, path, area;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;
        Matcher matcher;
        private JsonElement json;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            URI uri = ex.getRequestURI();
            rawUri = uri.toString();
            String p = uri.getRawPath();
            if (p.startsWith("/api/")) { area = "api"; p = p.substring(4); }
            else if (p.toLowerCase(Locale.ROOT).startsWith("/hl/api/v2.0/")) { area = "hl"; p = "/hl" + p.substring(12); }
            else { area = "root"; p = "/_root" + p; }
            path = URLDecoder.decode(p.replace("+", "%2B"), StandardCharsets.UTF_8);
            String q = uri.getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
                try { query.put(k.toLowerCase(Locale.ROOT), URLDecoder.decode(v, StandardCharsets.UTF_8)); }
                catch (IllegalArgumentException e) { query.put(k.toLowerCase(Locale.ROOT), v); }
            }
            try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
        }

        String p(int group) { return matcher.group(group); }
        long pl(int group) {
            try { return Long.parseLong(p(group)); } catch (NumberFormatException e) { throw new Http(404, "Not found: " + p(group)); }
        }
        String q(String k) { String v = query.get(k.toLowerCase(Locale.ROOT)); return v == null || v.isBlank() ? null : v; }
        Long ql(String k) {
            String v = q(k);
            if (v == null) return null;
            try { return Long.parseLong(v.trim()); } catch (NumberFormatException e) { throw new Http(400, "Bad number for " + k); }
        }
        String header(String k) { return ex.getRequestHeaders().getFirst(k); }

        JsonElement json() {
            if (json == null) {
                String s = new String(body, StandardCharsets.UTF_8);
                try { json = s.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(s); }
                catch (JsonParseException e) { throw new Http(400, "Body is not JSON"); }
            }
            return json;
        }
        JsonObject jobj() { JsonElement j = json(); return j.isJsonObject() ? j.getAsJsonObject() : new JsonObject(); }

        /** Public origin for absolute links, as the client addressed us. */
        String origin() {
            String host = header("Host");
            return "https://" + (host == null ? "localhost:" + ex.getLocalAddress().getPort() : host);
        }
        String api() { return origin() + "/api"; }

        String bearer() {
            String a = header("Authorization");
            return a != null && a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : null;
        }
        /** The caller's account, or null when no valid token came (for the endpoints where a token is optional). */
        JsonObject userOpt() { return Store.accountForToken(bearer()); }
        /** The caller's account; 401 without a valid, unexpired token. */
        JsonObject user() {
            JsonObject u = userOpt();
            if (u == null) throw new Http(401, "Authorization has been denied for this request.");
            return u;
        }
    }

    // ---------------------------------------------------------------- JSON helpers

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement e) return e;
        if (v instanceof String s) return new JsonPrimitive(s);
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        if (v instanceof Collection<?> c) { JsonArray a = new JsonArray(); for (Object o : c) a.add(el(o)); return a; }
        throw new IllegalArgumentException("Not JSON: " + v);
    }

    static JsonArray arr(Object... items) { return (JsonArray) el(Arrays.asList(items)); }

    static String str(JsonObject o, String k) {
        if (o == null) return null;
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
    static Long lng(JsonObject o, String k) {
        String s = str(o, k);
        if (s == null || s.isBlank() || s.equals("null")) return null;
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return null; }
    }
    static boolean bool(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && !e.isJsonNull() && (e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equalsIgnoreCase(e.getAsString())));
    }
    static JsonArray array(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonArray()) { JsonArray a = new JsonArray(); o.add(k, a); return a; }
        return e.getAsJsonArray();
    }
    static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        if (a != null) for (JsonElement e : a) if (e.isJsonObject()) l.add(e.getAsJsonObject());
        return l;
    }
    static JsonObject find(JsonArray a, String k, String v) {
        for (JsonObject o : objects(a)) if (v != null && v.equalsIgnoreCase(str(o, k))) return o;
        return null;
    }
    static JsonObject copy(JsonObject o) { return o.deepCopy(); }

    /** Copies o without the server's own bookkeeping keys (those starting with "_", at any depth). */
    static JsonObject pub(JsonObject o) { return (JsonObject) pubEl(o); }

    private static JsonElement pubEl(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject c = new JsonObject();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) if (!x.getKey().startsWith("_")) c.add(x.getKey(), pubEl(x.getValue()));
            return c;
        }
        if (e.isJsonArray()) { JsonArray a = new JsonArray(); for (JsonElement x : e.getAsJsonArray()) a.add(pubEl(x)); return a; }
        return e.deepCopy();
    }

    static String now() { return TS.format(Instant.now()); }
    static String ts(long millis) { return TS.format(Instant.ofEpochMilli(millis)); }
    static long millis(String ts) {
        try { return OffsetDateTime.parse(ts).toInstant().toEpochMilli(); } catch (Exception e) { return 0; }
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x));
            return b.toString();
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static int intProp(String name, int def) { return Integer.getInteger(name, def); }
}
