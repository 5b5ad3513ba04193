// Stand-in for the tracking API (GET /v1/site/track), which can't be reached here: a small HTTP
// server on a free loopback port that answers from a data file of containers. Past the data file's
// request limit it answers 429 demo_limit_reached; every answer sets a new session cookie, and it
// prints the Cookie header that each request brought.
package com.ixneren.tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TrackingServer {
    private final HttpServer server;
    private final JSONArray containers;
    private final int limit;
    private final AtomicInteger requests = new AtomicInteger();

    private TrackingServer(JSONObject data) throws Exception {
        containers = data.getJSONArray("containers");
        limit = data.optInt("limit", Integer.MAX_VALUE);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/site/track", this::track);
        server.start();
    }

    /** Starts the server on the given data file. */
    public static TrackingServer start(Path dataFile) throws Exception {
        return new TrackingServer(new JSONObject(Files.readString(dataFile)));
    }

    /** The base URL, for the app's navo.api setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() { server.stop(0); }

    private void track(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        int n = requests.incrementAndGet();
        System.out.println("tracking: GET ref=" + q.get("ref") + " cookie: "
                + ex.getRequestHeaders().getFirst("Cookie"));
        ex.getResponseHeaders().add("Set-Cookie", "session=s" + n + "; Path=/");
        ex.getResponseHeaders().add("Content-Type", "application/json");
        if (n > limit) {
            send(ex, 429, error("demo_limit_reached"));
            return;
        }
        JSONObject found = null;
        for (int i = 0; i < containers.length(); i++) {
            JSONObject c = containers.optJSONObject(i);
            String carrier = q.get("carrier");
            if (c.optString("container").equalsIgnoreCase(String.valueOf(q.get("ref")))
                    && (carrier == null || carrier.equalsIgnoreCase(c.optString("carrier")))) {
                found = c;
            }
        }
        if (found == null) send(ex, 404, error("not_found"));
        else send(ex, 200, "{\"data\":" + found + "}");
    }

    private static String error(String code) {
        return "{\"error\":{\"code\":" + JSONObject.quote(code) + "}}";
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
