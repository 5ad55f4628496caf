/*
 * Stand-in for the app's backend (api.php?action=N) on this machine: the JDK's HTTP server on
 * localhost, GET/POST /api.php?action=N&... answered by Api from the in-memory Store, and the
 * uploaded images served back under /uploads/<name>, and the reverse geocoder that MapsActivity asks
 * (/maps/api/geocode/json?latlng=lat,lng). Reference data: stubs/server/seed.json,
 * read relative to the working directory (the project root).
 * Run: java -cp <classes>:<gson.jar> stubserver.StubServer [port]   (default 8089)
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StubServer {

    /** Sent raw by the client (login, change password): a '+' in them is a plus, not a space. */
    private static final List<String> RAW_KEYS = Arrays.asList("email", "password", "old_password");

    private final HttpServer http;
    private final Api api;
    private final Store store;

    private StubServer(HttpServer http, Api api, Store store) {
        this.http = http;
        this.api = api;
        this.store = store;
    }

    public static StubServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            Store store = new Store("stubs/server/seed.json",
                    "http://localhost:" + http.getAddress().getPort() + "/uploads/");
            Api api = new Api(store);
            http.createContext("/api.php", ex -> {
                Map<String, String> params = new HashMap<>();
                // The JDK server reads the request line as ISO-8859-1; raw UTF-8 bytes a client left
                // unencoded ("5000 тг") are turned back into text here.
                String query = ex.getRequestURI().getRawQuery();
                parse(query == null ? null : new String(query.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), params);
                if ("POST".equals(ex.getRequestMethod())) parse(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8), params);
                String body;
                int status = 200;
                try {
                    body = api.handle(params);
                    if (body == null) {
                        status = 404;
                        body = "\"Unknown action\"";
                    }
                } catch (RuntimeException e) {
                    status = 500;
                    body = new JsonPrimitive(String.valueOf(e)).toString();
                }
                send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            });
            http.createContext("/maps/api/geocode/json", ex -> {
                Map<String, String> params = new HashMap<>();
                parse(ex.getRequestURI().getRawQuery(), params);
                send(ex, 200, "application/json; charset=utf-8", geocode(params.get("latlng")).getBytes(StandardCharsets.UTF_8));
            });
            http.createContext("/uploads/", ex -> {
                String name = ex.getRequestURI().getPath().substring("/uploads/".length());
                byte[] image;
                synchronized (api) {
                    image = store.photos.get(name);
                }
                if (image == null) send(ex, 404, "text/plain; charset=utf-8", new byte[0]);
                else send(ex, 200, "image/jpeg", image);
            });
            http.start();
            return new StubServer(http, api, store);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    /** The complaints held (action 27), each as "user_id: text"; the app never reads them back. */
    public List<String> complaints() {
        List<String> out = new ArrayList<>();
        synchronized (api) {
            for (Store.Complaint c : store.complaints) out.add(c.userId + ": " + c.text);
        }
        return out;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("Stand-in backend on http://localhost:" + port + "/api.php");
    }

    /**
     * The reverse geocoder's answer for "lat,lng": one result named by the point's coordinates, as
     * the map kit stand-in names a point; no result for anything else.
     */
    static String geocode(String latlng) {
        JsonArray results = new JsonArray();
        String[] parts = String.valueOf(latlng).split(",");
        try {
            JsonObject result = new JsonObject();
            result.addProperty("formatted_address", String.format(Locale.US, "%.6f, %.6f",
                    Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())));
            JsonArray types = new JsonArray();
            types.add("street_address");
            result.add("types", types);
            results.add(result);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // not a point: no result
        }
        JsonObject reply = new JsonObject();
        reply.add("results", results);
        reply.addProperty("status", results.size() > 0 ? "OK" : "INVALID_REQUEST");
        return reply.toString();
    }

    /** One standard form decode (UTF-8, '+' = space); a value that is not valid %-encoding stays as it came. */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    private static void parse(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(key, decode(RAW_KEYS.contains(key) ? value.replace("+", "%2B") : value));
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
