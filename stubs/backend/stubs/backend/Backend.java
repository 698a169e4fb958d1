/*
 * Stands in for the servers the app calls, which can't be had here: the company's API hosts
 * (backend.example, api.service.example, api-dev.example, fares-api.example, taxi-backend.example)
 * and Google's Places, geocode and directions web APIs (maps.googleapis.com). The app's URLs stay as
 * written: stubs/hosts sends those names to 127.0.0.1 (-Djdk.net.hosts.file) and stubs/stub.p12 is
 * both this server's key and the JVM's trust store (-Djavax.net.ssl.trustStore, password stubstub).
 *
 * One server per JVM, in memory: HTTPS on 443 and HTTP on 80 (the geocode call is http://), bound to
 * 127.0.0.1. It answers from what it is sent and what it holds; its fixed data (properties, cities,
 * cab types and rates, cabs, places, coupons, referral texts) comes from data.json beside this file.
 * Areas: Accounts (customers, sessions, notifications, feedback, referrals), Trips (fares, orders,
 * cabs, cities, places), Coupons, Google. Errors are a non-2xx status with
 * {"error_code": n, "error_message": "..."}; codes: 1401 no or wrong sso_token, 1402 bad request,
 * 1404 not found, 1406 wrong password, 1407 already registered, 1408 unknown user, 1409 Facebook
 * token not known, 1410 no service there, 1411 not allowed in the order's state, 1412 coupon not
 * valid, 1414 coupon already held, 1415 driver already referred.
 *
 * Tests: Backend.start() (idempotent per JVM), Backend.reset() between tests; Backend.facebookUser
 * tells the server which Facebook token belongs to which user (what Facebook would confirm);
 * lastHeaders()/lastRequest() show the last request seen; outbox() the mails sent; customer() what
 * the server holds for a customer; feedbacks() the app feedbacks it holds;
 * setOrderStatus() moves an order on as the dispatch side would, driverWaited() records the
 * minutes the driver waited at the pickup; hold() keeps the requests whose address holds a text
 * unanswered, as a slow network would, until release().
 */
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend implements HttpHandler {

    static final int NO_LOGIN = 1401, BAD_REQUEST = 1402, NOT_FOUND = 1404, WRONG_PASSWORD = 1406,
            ALREADY_REGISTERED = 1407, UNKNOWN_USER = 1408, BAD_FACEBOOK_TOKEN = 1409,
            NO_SERVICE = 1410, NOT_ALLOWED = 1411, BAD_COUPON = 1412, COUPON_HELD = 1414,
            DRIVER_REFERRED = 1415, MAINTENANCE = 1503;

    /** Where the running server is kept: Robolectric may load this class in more than one class loader. */
    private static final String KEY = "stubs.backend.instance";
    private static final char[] PASSWORD = "stubstub".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    JsonObject data;
    Accounts accounts;
    Trips trips;
    Coupons coupons;
    Google google;
    private long seq;
    private Map<String, String> lastHeaders = new LinkedHashMap<String, String>();
    private String lastRequest;
    private String maintenance;
    private final Object gate = new Object();
    private String holding;
    private int held;

    // ---- test side: static calls reach the one running server, whatever class loader started it

    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(KEY) != null) {
                return;
            }
            Backend backend = new Backend();
            backend.resetState();
            backend.listen();
            System.getProperties().put(KEY, backend);
        }
    }

    public static void reset() {
        call("resetState");
    }

    /** Registers what Facebook would confirm for this access token: the user's id, name and email. */
    public static void facebookUser(String accessToken, String id, String name, String email) {
        call("addFacebookUser", accessToken, id, name, email);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> lastHeaders() {
        return (Map<String, String>) call("headers");
    }

    /** "METHOD host path" of the last request. */
    public static String lastRequest() {
        return (String) call("request");
    }

    /** Mails sent (password resets), oldest first, each "To: ...\nSubject: ...\n\nbody". */
    @SuppressWarnings("unchecked")
    public static List<String> outbox() {
        return (List<String>) call("mails");
    }

    /** While a message is set, every call answers 503 with it, as the servers do in maintenance; null ends it. */
    public static void maintenance(String message) {
        call("setMaintenance", message);
    }

    /** The customer with this email as the server holds it (a JSON object), or null. */
    public static String customer(String email) {
        return (String) call("customerJson", email);
    }

    /** The app feedbacks the server holds, oldest first, each a JSON object (rating, factor, text, phone). */
    @SuppressWarnings("unchecked")
    public static List<String> feedbacks() {
        return (List<String>) call("feedbackJson");
    }

    /** Moves an order on (accepted assigns the nearest free cab, finished writes the receipt). */
    public static void setOrderStatus(String orderId, String status) {
        call("orderStatus", orderId, status);
    }

    /** What the driver's meter tells the dispatch: the minutes waited at the pickup, charged when the order finishes. */
    public static void driverWaited(String orderId, int minutes) {
        call("orderWaited", orderId, minutes);
    }

    /** Requests whose address (path and query) contains the text wait unanswered until release(). */
    public static void hold(String text) {
        call("holdRequests", text);
    }

    /** Lets the held requests answer, waits until they have, and tells how many there were. */
    public static int release() {
        return (Integer) call("releaseRequests");
    }

    private static Object call(String name, Object... args) {
        start();
        Object server = System.getProperties().get(KEY);
        try {
            for (Method m : server.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(server, args);
                }
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        throw new IllegalStateException(name);
    }

    private synchronized void resetState() {
        try {
            Path file = Paths.get(System.getProperty("user.dir"), "stubs", "backend", "stubs", "backend", "data.json");
            data = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("backend data", e);
        }
        seq = 0;
        accounts = new Accounts(this);
        trips = new Trips(this);
        coupons = new Coupons(this);
        google = new Google(this);
        lastHeaders = new LinkedHashMap<String, String>();
        lastRequest = null;
        maintenance = null;
        holdRequests(null);
    }

    private synchronized void addFacebookUser(String accessToken, String id, String name, String email) {
        accounts.facebook.put(accessToken, obj("id", id, "name", name, "email", email));
    }

    private synchronized Map<String, String> headers() {
        return new LinkedHashMap<String, String>(lastHeaders);
    }

    private synchronized String request() {
        return lastRequest;
    }

    private synchronized List<String> mails() {
        return new ArrayList<String>(accounts.outbox);
    }

    private synchronized void setMaintenance(String message) {
        maintenance = message;
    }

    private synchronized String customerJson(String email) {
        for (JsonObject c : accounts.customers.values()) {
            if (email.equalsIgnoreCase(str(c, "email"))) return c.toString();
        }
        return null;
    }

    private synchronized List<String> feedbackJson() {
        List<String> out = new ArrayList<String>();
        for (JsonObject f : accounts.feedbacks.values()) out.add(f.toString());
        return out;
    }

    private synchronized void orderStatus(String orderId, String status) {
        trips.setStatus(orderId, status);
    }

    private void holdRequests(String text) {
        synchronized (gate) {
            holding = text;
            gate.notifyAll();
        }
    }

    private int releaseRequests() throws InterruptedException {
        synchronized (gate) {
            int released = held;
            holding = null;
            gate.notifyAll();
            while (held > 0) gate.wait();
            return released;
        }
    }

    private synchronized void orderWaited(String orderId, Integer minutes) {
        trips.waited(orderId, minutes);
    }

    // ---- HTTP

    private void listen() {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("user.dir"), "stubs", "stub.p12"))) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            // The first TLS provider: under Robolectric that is Conscrypt, which the JDK's own TLS
            // can't run beside (its EC parameters reject some of the JDK's named groups).
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            ssl.createSSLEngine(); // sets up the TLS tables now, while the providers are as they are
            InetAddress local = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            final HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            final HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 50);
            for (HttpServer server : new HttpServer[] {https, http}) {
                server.createContext("/", this);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-backend");
                    t.setDaemon(true);
                    return t;
                }));
            }
            // Started from a daemon thread so that the servers' dispatcher threads are daemons too.
            Thread starter = new Thread(() -> {
                https.start();
                http.start();
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            throw new IllegalStateException("backend could not listen on 443/80", e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws java.io.IOException {
        boolean wasHeld;
        synchronized (gate) {
            wasHeld = holding != null && exchange.getRequestURI().toString().contains(holding);
            if (wasHeld) held++;
            while (wasHeld && holding != null) {
                try {
                    gate.wait();
                } catch (InterruptedException e) {
                    throw new java.io.InterruptedIOException();
                }
            }
        }
        try {
            answer(exchange);
        } finally {
            if (wasHeld) {
                synchronized (gate) {
                    held--;
                    gate.notifyAll();
                }
            }
        }
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        JsonElement reply;
        try {
            Request request = new Request(exchange);
            synchronized (this) {
                lastHeaders = new LinkedHashMap<String, String>();
                for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
                    lastHeaders.put(e.getKey(), String.join(",", e.getValue()));
                }
                lastRequest = request.method + " " + request.host + " " + request.path;
                reply = route(request);
            }
        } catch (Fail f) {
            status = f.status;
            reply = obj("error_code", f.code, "error_message", f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            reply = obj("error_code", 1500, "error_message", String.valueOf(e));
        }
        byte[] body = ascii(reply.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonElement route(Request r) {
        if (maintenance != null) throw fail(503, MAINTENANCE, maintenance);
        JsonElement reply = r.path.startsWith("/maps/api/") ? google.handle(r) : accounts.handle(r);
        if (reply == null) reply = trips.handle(r);
        if (reply == null) reply = coupons.handle(r);
        if (reply == null) throw fail(404, NOT_FOUND, "No existe " + r.method + " " + r.path);
        return reply;
    }

    /** One request: method, host, path without doubled or trailing slashes, query, JSON body, token. */
    static final class Request {
        final String method, host, path, token;
        final Map<String, String> query = new HashMap<String, String>();
        final JsonObject body;
        String arg;

        Request(HttpExchange exchange) throws java.io.IOException {
            method = exchange.getRequestMethod();
            String h = exchange.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "");
            String p = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            token = exchange.getRequestHeaders().getFirst("Authorization");
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    query.put(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String text;
            try (InputStream in = exchange.getRequestBody()) {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
            }
            if (text.isEmpty()) {
                body = new JsonObject();
            } else {
                try {
                    JsonElement parsed = JsonParser.parseString(text);
                    if (!parsed.isJsonObject()) throw new IllegalArgumentException();
                    body = parsed.getAsJsonObject();
                } catch (RuntimeException e) {
                    throw fail(400, BAD_REQUEST, "El cuerpo no es un objeto JSON");
                }
            }
        }

        boolean is(String m, String p) {
            return method.equals(m) && path.equals(p);
        }

        /** Like is, with one '*' standing for a path segment, kept in arg. */
        boolean match(String m, String pattern) {
            if (!method.equals(m)) return false;
            int star = pattern.indexOf('*');
            String head = pattern.substring(0, star), tail = pattern.substring(star + 1);
            if (!path.startsWith(head) || !path.endsWith(tail) || path.length() <= head.length() + tail.length()) return false;
            String segment = path.substring(head.length(), path.length() - tail.length());
            if (segment.contains("/")) return false;
            arg = segment;
            return true;
        }
    }

    static final class Fail extends RuntimeException {
        final int status, code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static Fail fail(int status, int code, String message) {
        return new Fail(status, code, message);
    }

    // ---- shared helpers

    /** A 24-hex-digit id, like the servers' object ids. */
    String newId() {
        return String.format("5f%022x", ++seq);
    }

    static String token() {
        return new java.math.BigInteger(130, RANDOM).toString(32);
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            o.add((String) keysAndValues[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String need(JsonObject o, String key) {
        String s = str(o, key);
        if (blank(s)) throw fail(422, BAD_REQUEST, "Falta " + key);
        return s.trim();
    }

    static double num(JsonObject o, String key) {
        return o.get(key).getAsDouble();
    }

    static Iterable<JsonObject> list(JsonElement array) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        if (array != null && array.isJsonArray()) {
            for (JsonElement e : array.getAsJsonArray()) out.add(e.getAsJsonObject());
        }
        return out;
    }

    static double round2(double d) {
        return Math.round(d * 100) / 100.0;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Seconds to drive that many metres at the data's average speed. */
    int seconds(double metres) {
        return (int) Math.round(metres / (data.get("speed_kmh").getAsDouble() / 3.6));
    }

    /** The served city nearest to a point, or 422 when none is within the service radius. */
    JsonObject cityAt(double lat, double lng) {
        JsonObject best = null;
        double bestDistance = data.get("service_radius_km").getAsDouble() * 1000;
        for (JsonObject city : list(data.get("cities"))) {
            double d = distance(lat, lng, num(city, "latitude"), num(city, "longitude"));
            if (d <= bestDistance) {
                best = city;
                bestDistance = d;
            }
        }
        if (best == null) throw fail(422, NO_SERVICE, "Aún no tenemos servicio en esta zona");
        return best;
    }

    List<JsonObject> cabTypes(JsonObject city) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject t : list(data.get("cab_types"))) {
            if (str(t, "city").equals(str(city, "name"))) out.add(t);
        }
        return out;
    }

    /** "Jirón Junín 100, Cercado de Lima, Lima, Perú" for a place of the data file. */
    static String address(JsonObject place) {
        return str(place, "route") + " " + str(place, "street_number") + ", " + str(place, "neighborhood") + ", "
                + str(place, "city") + ", " + str(place, "country");
    }

    /** Escapes every non-ASCII character, so a client reading with any default charset gets the text right. */
    private static String ascii(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 0x80) sb.append(c);
            else sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }
}
