/*
 * STAND-IN, not product code. One local HTTP process that stands in for the sibling services
 * purchase-service calls (inventory-, partner-, product- and sales-service), the sign-in service
 * and the Open-Meteo forecast, archive and geocoding API. This file holds the start/stop API,
 * the routing, the JSON mapping and the error answers; the state lives in Store, seeded by Seed.
 */
package bg.market.stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.SecretKey;

/**
 * The stand-in server. {@link #start(int, Path, String)} seeds the state from the JSON seed file and
 * listens on the port (0 = a free one); {@link #store()} gives tests the same in-memory model.
 */
public final class StubServer {

    static final String DEFAULT_SECRET = "purchase-service-local-secret-change-me-0123456789";

    static final ObjectMapper JSON = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .enable(com.fasterxml.jackson.core.JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE);

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final SecretKey key;
    private final List<Route> routes = new ArrayList<>();

    private StubServer(int port, Store store, String jwtSecret) throws IOException {
        this.store = store;
        this.key = Keys.hmacShaKeyFor(jwtSecret.getBytes(StandardCharsets.UTF_8));
        new SignInApi(key).register(this);
        new InventoryApi(store).register(this);
        new PartnerApi(store).register(this);
        new ProductApi(store).register(this);
        new SalesApi(store).register(this);
        new WeatherApi().register(this);
        AtomicInteger n = new AtomicInteger();
        this.pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        this.http = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 64);
        this.http.createContext("/", this::handle);
        this.http.setExecutor(pool);
        this.http.start();
    }

    /** Seeds the state from {@code seedFile} and starts listening on {@code port} (0 = a free port). */
    public static StubServer start(int port, Path seedFile, String jwtSecret) {
        if (jwtSecret == null || jwtSecret.getBytes(StandardCharsets.UTF_8).length < 32) {
            throw new IllegalArgumentException("jwt secret must have at least 32 bytes");
        }
        try {
            Store store = Seed.load(seedFile);
            return new StubServer(port, store, jwtSecret);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server did not start: " + e.getMessage(), e);
        }
    }

    /** The port the server listens on. */
    public int port() {
        return http.getAddress().getPort();
    }

    /** The in-memory state; lock it ({@code synchronized (store)}) or use its synchronized methods. */
    public Store store() {
        return store;
    }

    /** Stops listening and releases the threads. */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Starts on {@code -Dstubs.port} (8099) with {@code -Dstubs.seed} and {@code -Djwt.secret}, and blocks. */
    public static void main(String[] args) throws InterruptedException {
        int port = Integer.parseInt(System.getProperty("stubs.port", "8099"));
        Path seed = Path.of(System.getProperty("stubs.seed", "stubs/data/shop.json"));
        String secret = System.getProperty("jwt.secret", DEFAULT_SECRET);
        StubServer server = start(port, seed, secret);
        System.out.println("Stand-in server on http://localhost:" + server.port() + " (seed " + seed.toAbsolutePath()
                + ", today " + server.store.today() + " Europe/Sofia)");
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- routing

    /** One endpoint's work: returns a value to send as JSON, a {@link Reply}, or null for 204. */
    @FunctionalInterface
    interface Handler {
        Object handle(Req req) throws Exception;
    }

    private record Route(String method, String[] parts, Handler handler) {
        int literals() {
            int n = 0;
            for (String p : parts) if (!p.startsWith("{")) n++;
            return n;
        }
    }

    void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, split(pattern), handler));
    }

    private static String[] split(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p.isEmpty() ? new String[0] : p.split("/", -1);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Reply reply;
            try {
                reply = dispatch(ex);
            } catch (ApiException e) {
                reply = error(e.status, e.getMessage(), e.extra);
            } catch (JsonProcessingException e) {
                reply = error(400, "Тялото на заявката не е валиден JSON: " + e.getOriginalMessage(), null);
            } catch (NoSuchElementException e) {
                reply = error(404, e.getMessage(), null);
            } catch (IllegalArgumentException | DateTimeParseException e) {
                reply = error(400, e.getMessage(), null);
            } catch (IllegalStateException e) {
                reply = error(409, e.getMessage(), null);
            } catch (Exception e) {
                e.printStackTrace();
                reply = error(500, "Вътрешна грешка на заместващия сървър: " + e, null);
            }
            send(ex, reply);
        }
    }

    private Reply dispatch(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod().toUpperCase();
        String[] raw = split(ex.getRequestURI().getRawPath());
        String[] parts = new String[raw.length];
        for (int i = 0; i < raw.length; i++) parts[i] = URLDecoder.decode(raw[i].replace("+", "%2B"), StandardCharsets.UTF_8);
        Route best = null;
        boolean pathKnown = false;
        for (Route r : routes) {
            if (!matches(r.parts, parts)) continue;
            pathKnown = true;
            if (!r.method.equals(method)) continue;
            if (best == null || r.literals() > best.literals()) best = r;
        }
        if (best == null) {
            throw new ApiException(pathKnown ? 405 : 404,
                    (pathKnown ? "Методът не се поддържа: " : "Няма такъв адрес: ") + method + " " + ex.getRequestURI().getPath());
        }
        Map<String, String> vars = new LinkedHashMap<>();
        for (int i = 0; i < parts.length; i++) {
            String p = best.parts[i];
            if (p.startsWith("{")) vars.put(p.substring(1, p.length() - 1), parts[i]);
        }
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        Req req = new Req(method, vars, query(ex.getRequestURI().getRawQuery()), body,
                ex.getRequestHeaders().getOrDefault("Authorization", List.of()), this);
        Object out = best.handler.handle(req);
        if (out == null) return new Reply(204, null, null);
        if (out instanceof Reply r) return r;
        return new Reply(200, "application/json; charset=utf-8", JSON.writeValueAsBytes(out));
    }

    private static boolean matches(String[] pattern, String[] parts) {
        if (pattern.length != parts.length) return false;
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].startsWith("{") && !pattern[i].equals(parts[i])) return false;
        }
        return true;
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return out;
    }

    private static Reply error(int status, String message, Map<String, Object> extra) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("timestamp", Instant.now().toString());
        body.put("message", message == null ? "Грешка" : message);
        if (extra != null) body.putAll(extra);
        try {
            return new Reply(status, "application/json; charset=utf-8", JSON.writeValueAsBytes(body));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        if (reply.contentType != null) ex.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.body == null || reply.body.length == 0 || "HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(reply.status, -1);
            return;
        }
        ex.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** Who the request names in its bearer token, or null; the token is read but never required. */
    String fullNameOf(List<String> authorization) {
        for (String value : authorization) {
            for (String part : value.split(",")) {
                String t = part.trim();
                if (!t.regionMatches(true, 0, "Bearer ", 0, 7)) continue;
                try {
                    Claims claims = Jwts.parser().verifyWith(key).build()
                            .parseSignedClaims(t.substring(7).trim()).getPayload();
                    String name = claims.get("fullName", String.class);
                    if (name == null || name.isBlank()) name = claims.get("username", String.class);
                    if (name != null && !name.isBlank()) return name;
                } catch (RuntimeException ignored) {
                    // an unreadable token names nobody
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- request / reply

    /** A finished answer: status, content type and bytes. */
    record Reply(int status, String contentType, byte[] body) {
        static Reply json(int status, Object value) {
            try {
                return new Reply(status, "application/json; charset=utf-8", JSON.writeValueAsBytes(value));
            } catch (JsonProcessingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** An answer with a status and a message; becomes {@code {timestamp, message}}. */
    static final class ApiException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Map<String, Object> extra;

        ApiException(int status, String message) {
            this(status, message, null);
        }

        ApiException(int status, String message, Map<String, Object> extra) {
            super(message);
            this.status = status;
            this.extra = extra;
        }
    }

    static ApiException notFound(String message) {
        return new ApiException(404, message);
    }

    static ApiException badRequest(String message) {
        return new ApiException(400, message);
    }

    /** One request as a handler sees it. */
    static final class Req {
        final String method;
        final Map<String, String> vars;
        final Map<String, List<String>> query;
        final byte[] body;
        final List<String> authorization;
        private final StubServer server;

        Req(String method, Map<String, String> vars, Map<String, List<String>> query, byte[] body,
            List<String> authorization, StubServer server) {
            this.method = method;
            this.vars = vars;
            this.query = query;
            this.body = body;
            this.authorization = authorization;
            this.server = server;
        }

        String var(String name) {
            return vars.get(name);
        }

        UUID uuidVar(String name) {
            return uuid(vars.get(name), name);
        }

        /** A query value, or null when the parameter is absent or empty. */
        String param(String name) {
            List<String> v = query.get(name);
            if (v == null || v.isEmpty()) return null;
            String s = v.get(0);
            return s == null || s.isBlank() ? null : s.trim();
        }

        List<String> params(String name) {
            return query.getOrDefault(name, List.of());
        }

        String required(String name) {
            String v = param(name);
            if (v == null) throw badRequest("Липсва параметър '" + name + "'.");
            return v;
        }

        UUID uuidParam(String name) {
            String v = param(name);
            return v == null ? null : uuid(v, name);
        }

        LocalDate dateParam(String name) {
            String v = param(name);
            return v == null ? null : date(v, name);
        }

        LocalDate requiredDate(String name) {
            return date(required(name), name);
        }

        Integer intParam(String name) {
            String v = param(name);
            if (v == null) return null;
            try {
                return Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw badRequest("Параметърът '" + name + "' не е цяло число: " + v);
            }
        }

        <T> T body(Class<T> type) throws IOException {
            if (body == null || body.length == 0) throw badRequest("Заявката е без тяло.");
            T value = JSON.readValue(body, type);
            if (value == null) throw badRequest("Заявката е без тяло.");
            return value;
        }

        JsonNode json() throws IOException {
            if (body == null || body.length == 0) throw badRequest("Заявката е без тяло.");
            return JSON.readTree(body);
        }

        /** The full name in the caller's token, or {@code fallback}. */
        String who(String fallback) {
            String name = server.fullNameOf(authorization);
            return name == null ? fallback : name;
        }

        static UUID uuid(String value, String name) {
            try {
                return UUID.fromString(value.trim());
            } catch (RuntimeException e) {
                throw badRequest("'" + name + "' не е UUID: " + value);
            }
        }

        static LocalDate date(String value, String name) {
            try {
                return LocalDate.parse(value.trim());
            } catch (DateTimeParseException e) {
                throw badRequest("'" + name + "' не е дата (yyyy-MM-dd): " + value);
            }
        }
    }

    /** Treats a null amount as zero. */
    static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
