/*
 * Stand-in base: the shared part of the HTTP stand-ins in this package (the audio Bible API, the
 * platform Bible API, the feeds, the connectivity check and the AI providers). Each one runs on the
 * JDK's com.sun.net.httpserver, bound to 127.0.0.1 only, on a given port or on a free one (port 0).
 * Tests start one in-process with start()/stop(); StubServers.main starts them all.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

public abstract class StubServer {
    protected static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private HttpServer server;
    private ExecutorService executor;

    /** The name used in the start helper's output and in the System property app.server.NAME. */
    public abstract String name();

    /** Handles one request; the path is the request path without the query. */
    protected abstract void handle(HttpExchange exchange, String path) throws IOException;

    public final synchronized StubServer start() throws IOException {
        return start(0);
    }

    /** Starts on 127.0.0.1 and the given port; 0 picks a free one. */
    public final synchronized StubServer start(int port) throws IOException {
        if (server != null) {
            return this;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, exchange.getRequestURI().getPath());
            } catch (Exception e) {
                try {
                    sendJson(exchange, 500, error(String.valueOf(e)));
                } catch (IOException ignored) {
                }
            } finally {
                exchange.close();
            }
        });
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public final synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    public final int port() {
        return server.getAddress().getPort();
    }

    /** Base URL ending in "/", e.g. http://127.0.0.1:40123/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    // ----- data files -----

    /**
     * The stand-ins' data folder: the system property stubs.data when set, else stubs/data under
     * the working folder or one of its parents (the project folder when run from Maven).
     */
    public static Path dataDir() {
        String configured = System.getProperty("stubs.data");
        if (configured != null && !configured.isEmpty()) {
            return Paths.get(configured);
        }
        Path dir = Paths.get("").toAbsolutePath();
        while (dir != null) {
            Path candidate = dir.resolve("stubs").resolve("data");
            if (Files.isDirectory(candidate)) {
                return candidate;
            }
            dir = dir.getParent();
        }
        return Paths.get("stubs", "data");
    }

    public static JsonElement readJson(String fileName) {
        try {
            return JsonParser.parseString(Files.readString(dataDir().resolve(fileName), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("stand-in data missing: " + dataDir().resolve(fileName), e);
        }
    }

    // ----- requests -----

    public static String body(HttpExchange exchange) throws IOException {
        return new String(bodyBytes(exchange), StandardCharsets.UTF_8);
    }

    public static byte[] bodyBytes(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** Parses a query or form body; a name given several times keeps all values in order. */
    public static Map<String, List<String>> params(String raw) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return map;
    }

    public static Map<String, List<String>> query(HttpExchange exchange) {
        return params(exchange.getRequestURI().getRawQuery());
    }

    public static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public static String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The token of an "Authorization: Bearer X" header, or null. */
    public static String bearer(HttpExchange exchange) {
        String auth = header(exchange, "Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            String token = auth.substring(7).trim();
            return token.isEmpty() ? null : token;
        }
        return null;
    }

    /** The user:password pair of an "Authorization: Basic X" header, or null. */
    public static String[] basic(HttpExchange exchange) {
        String auth = header(exchange, "Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                if (colon > 0) {
                    return new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    // ----- responses -----

    public static Map<String, Object> error(String message) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("error", message);
        return map;
    }

    public static void sendJson(HttpExchange exchange, int code, Object value) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    public static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        send(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (code == 204 || code == 304) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void notFound(HttpExchange exchange) throws IOException {
        sendJson(exchange, 404, error("not found: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()));
    }

    /**
     * Starts a text/event-stream reply sent in chunks; each call of the returned writer's event()
     * is flushed at once, as a streaming server would.
     */
    public static EventStream openEventStream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        return new EventStream(exchange.getResponseBody());
    }

    public static final class EventStream {
        private final OutputStream out;

        EventStream(OutputStream out) {
            this.out = out;
        }

        /** Writes one server-sent event; a null name writes only the data line. */
        public void event(String name, String data) throws IOException {
            StringBuilder sb = new StringBuilder();
            if (name != null) {
                sb.append("event: ").append(name).append('\n');
            }
            sb.append("data: ").append(data).append("\n\n");
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        public void close() throws IOException {
            out.close();
        }
    }
}
