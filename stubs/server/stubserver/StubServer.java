// Stands in for the server the app talks to: the venue-booking backend API (/api/...) and the sports portal's
// web pages (/MobileApp/...) with their images, on one port. This file is the HTTP plumbing: form decoding,
// the Sign check of every API request and the RetCode/RetMsg answer envelope. Endpoints: Api; pages: Pages.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class StubServer {
    static final String APP_KEY = "YOUR_APP_KEY";

    private final HttpServer server;
    private final File dataFile;
    private Api api;
    private Pages pages;
    private int requests;

    /** An answer other than success, thrown from anywhere in an endpoint and sent as {RetCode, RetMsg}. */
    static class Fail extends RuntimeException {
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** One API request: its Header[..] and Body[..] form fields and the Host it was sent to. */
    static class Req {
        final Map<String, String> header = new HashMap<>();
        final Map<String, String> body = new HashMap<>();
        String host;

        String s(String key) {
            String v = body.get(key);
            return v == null ? "" : v.trim();
        }

        int i(String key, int def) {
            String v = s(key);
            return v.isEmpty() ? def : Integer.parseInt(v);
        }

        /** A path of this server made absolute with the Host the client used. */
        String url(String path) {
            return path.isEmpty() || path.startsWith("http") ? path : "http://" + host + path;
        }
    }

    private StubServer(int port, File dataFile) throws Exception {
        this.dataFile = dataFile;
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port) seeded from dataFile. */
    public static StubServer start(int port, File dataFile) {
        try {
            return new StubServer(port, dataFile);
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start: " + e, e);
        }
    }

    /** How many requests the server has received since it started. */
    public synchronized int requests() {
        return requests;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Drops every change and starts again from the data file. */
    public synchronized void reset() throws Exception {
        load(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    /** Serves other data (the JSON text of a data file) until the next reset(): lets a test vary the seeded data. */
    public synchronized void load(String json) throws Exception {
        api = new Api(new JSONObject(json));
        pages = new Pages(api);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String dir = System.getProperty("stubs.dir");
        File data = new File(args.length > 1 ? args[1] : dir != null ? dir + "/server/data.json" : "stubs/server/data.json");
        StubServer s = start(port, data);
        System.out.println("Stub server on http://127.0.0.1:" + s.port() + " (data " + data + ")");
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fields of a query string or a form body, decoded as UTF-8. */
    static Map<String, String> form(String raw) {
        Map<String, String> fields = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return fields;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            requests++;
            String path = ex.getRequestURI().getPath();
            if (Boolean.getBoolean("stubs.log")) {
                System.out.println("stub server: " + ex.getRequestMethod() + " http://" + ex.getRequestHeaders().getFirst("Host") + path);
            }
            String lower = path.toLowerCase(Locale.ROOT);
            String host = ex.getRequestHeaders().getFirst("Host");
            Map<String, String> fields = form(ex.getRequestURI().getRawQuery());
            fields.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (lower.startsWith("/img/")) {
                send(ex, 200, "image/png", pages.image(path));
            } else if (lower.startsWith("/mobileapp/")) {
                String html = pages.page(lower.substring("/mobileapp/".length()), fields, "POST".equals(ex.getRequestMethod()));
                send(ex, html == null ? 404 : 200, "text/html; charset=utf-8",
                        (html == null ? Pages.html("页面不存在", "<p>页面不存在</p>") : html).getBytes(StandardCharsets.UTF_8));
            } else {
                answer(ex, lower, fields, host);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answer(HttpExchange ex, String lowerPath, Map<String, String> fields, String host) throws Exception {
        Api.Endpoint endpoint = api.endpoint(lowerPath);
        if (endpoint == null) {
            send(ex, 404, "application/json; charset=utf-8", envelope("00404", "接口不存在").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        Req r = new Req();
        r.host = host;
        for (Map.Entry<String, String> f : fields.entrySet()) {
            String k = f.getKey();
            if (k.startsWith("Header[") && k.endsWith("]")) {
                r.header.put(k.substring(7, k.length() - 1), f.getValue());
            } else if (k.startsWith("Body[") && k.endsWith("]")) {
                r.body.put(k.substring(5, k.length() - 1), f.getValue());
            }
        }
        JSONObject out;
        try {
            checkSign(r);
            out = envelope("00000", "成功");
            JSONObject data = endpoint.handle(r);
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String k = keys.next();
                out.put(k, data.get(k));
            }
        } catch (Fail f) {
            out = envelope(f.code, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            out = envelope("00002", "参数错误");
        }
        send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** RequestHelper.getSign: every header field but Sign and every body field, ordered by key, key+value, app key, MD5. */
    private static void checkSign(Req r) {
        Map<String, String> sorted = new TreeMap<>(r.header);
        sorted.remove("Sign");
        sorted.putAll(r.body);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            text.append(e.getKey()).append(e.getValue());
        }
        if (!md5(text + APP_KEY).equalsIgnoreCase(r.header.getOrDefault("Sign", ""))) {
            throw new Fail("00001", "签名错误");
        }
    }

    private static JSONObject envelope(String code, String msg) throws Exception {
        return new JSONObject().put("RetCode", code).put("RetMsg", msg);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
