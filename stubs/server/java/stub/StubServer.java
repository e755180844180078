// Stand-in for the app's web services (moj.meldalio.si, prijava.meldalio.si, portal.operator.example,
// login.operator.example, ad3.adfarm1.adition.com, maps.googleapis.com), which can't be had here.
// One small HTTPS server on the loopback port 443 answers all these hosts from the data files in
// stubs/server/data (JVM settings point the names at this machine, see stubs/server/hosts).
// The sign-in service and the ad feed are plain stand-ins; the other answers are worked out from
// the data and the request (the signed-in user's accounts, a number's usage, the route asked for).
// Plain JDK only. Its own SSLServerSocket, so header names go out exactly as spelled here
// ("Set-Cookie", "X-AuthErrorCode", "Location"), which the app reads case-sensitively.
package stub;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Unlike the public Google Maps web service, every host is answered from one loopback socket, one
 * request per connection: each reply closes it, with no keep-alive, and a request body is read
 * only up to its Content-Length, so a chunked body is not read.
 */
public final class StubServer {

    static final String MOJ = "moj.meldalio.si", SSO = "prijava.meldalio.si", PORTAL = "portal.operator.example",
            LOGOUT = "login.operator.example", ADS = "ad3.adfarm1.adition.com", MAPS = "maps.googleapis.com";
    static final String SESSION_COOKIE = "iPlanetDirectoryPro", AUTH_COOKIE = "AMAuthCookie";

    /** A parsed request: host without port, path without query, the query and lower-case header names. */
    record Request(String method, String host, String path, Map<String, String> query,
                   Map<String, String> headers, String body) {
        String cookie(String name) {
            for (String part : headers.getOrDefault("cookie", "").split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
            }
            return null;
        }
    }

    /** An answer; extra headers are sent with their names exactly as given. */
    record Response(int status, String type, byte[] body, List<String[]> headers) {
        Response header(String name, String value) {
            headers.add(new String[]{name, value});
            return this;
        }
    }

    interface Handler {
        Response handle(Request r, String rest) throws Exception;
    }

    /** Key "METHOD host/path"; a key ending in "*" matches every path starting with what precedes it. */
    private static final Map<String, Handler> ROUTES = new LinkedHashMap<>();
    /** session token -> username; sign-in cookies handed out by the first sign-in step. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> AUTH_IDS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Path dataDir;

    private StubServer() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server listening on https://" + InetAddress.getLoopbackAddress().getHostAddress() + ":443");
        Thread.currentThread().join();
    }

    /**
     * Starts the server once per JVM on daemon threads; later calls do nothing. The flag is a
     * system property, so it also holds when the class is loaded again by another class loader
     * (each Robolectric sandbox has its own).
     */
    public static synchronized void start() {
        if (System.getProperty("stub.started") != null) return;
        try {
            dataDir = Paths.get(System.getProperty("stub.data", "stubs/server/data"));
            KeyStore keys = KeyStore.getInstance("PKCS12");
            char[] pass = "changeit".toCharArray();
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
                keys.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            ServerSocket server;
            try {
                server = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getLoopbackAddress());
            } catch (BindException e) {
                System.err.println("StubServer: port 443 is already held, using the stand-in that holds it");
                System.setProperty("stub.started", "elsewhere");
                return;
            }
            routes();
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            pool.execute(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket s = server.accept();
                        pool.execute(() -> serve(s));
                    } catch (IOException e) {
                        System.err.println("StubServer: " + e);
                    }
                }
            });
            System.setProperty("stub.started", "here");
        } catch (Exception e) {
            throw new IllegalStateException("StubServer could not start: " + e, e);
        }
    }

    /** Sets the app version that the version service announces; null goes back to data/version.json. */
    public static void setVersion(String version) {
        if (version == null) System.clearProperty("stub.version");
        else System.setProperty("stub.version", version);
    }

    // ---------------------------------------------------------------- routes

    private static void route(String method, String hostAndPath, Handler h) {
        ROUTES.put(method + " " + hostAndPath, h);
    }

    private static void routes() {
        route("GET", MOJ + "/sc-api/api/apiversion/getversion", (r, x) -> {
            String v = System.getProperty("stub.version");
            return json(200, Map.of("android", v != null ? v : ((Map<?, ?>) data("version.json")).get("android")));
        });

        // Sign-in service, two steps as the real one: a sign-in cookie, then the form with it.
        route("GET", SSO + "/sso/UI/Login", (r, x) -> {
            String id = token();
            AUTH_IDS.put(id, true);
            return text(200, "text/html", "<html><body><form method=\"post\" action=\"/sso/UI/Login/realm=telekom\">"
                    + "<input name=\"IDToken1\"><input name=\"IDToken2\" type=\"password\"></form></body></html>")
                    .header("Set-Cookie", AUTH_COOKIE + "=" + id + "; Domain=.meldalio.si; Path=/");
        });
        route("POST", SSO + "/sso/UI/Login/realm=telekom", (r, x) -> {
            Map<String, String> form = parseQuery(r.body());
            String id = r.cookie(AUTH_COOKIE);
            Map<?, ?> user = userByName(form.get("IDToken1"));
            if (id == null || AUTH_IDS.remove(id) == null || user == null || !user.get("password").equals(form.get("IDToken2"))) {
                return text(200, "text/html", "<html><body>Napačno uporabniško ime ali geslo.</body></html>")
                        .header("X-AuthErrorCode", "1");
            }
            String session = token();
            SESSIONS.put(session, (String) user.get("username"));
            return text(302, "text/html", "")
                    .header("X-AuthErrorCode", "0")
                    .header("Location", "https://" + MOJ + "/sl/profile/dashboard")
                    .header("Set-Cookie", SESSION_COOKIE + "=" + session + "; Domain=.meldalio.si; Path=/");
        });
        route("POST", LOGOUT + "/sso/UI/Logout", (r, x) -> {
            String session = r.cookie(SESSION_COOKIE);
            if (session != null) SESSIONS.remove(session);
            return text(200, "text/plain", "OK");
        });

        // The signed-in user's loyalty and accounts.
        route("GET", MOJ + "/api/customer/loyalty", (r, x) -> {
            Map<?, ?> user = sessionUser(r);
            if (user == null) return text(401, "text/plain", "Unauthorized");
            if (Boolean.TRUE.equals(user.get("business"))) return json(422, Map.of("Message", "Poslovni uporabnik"));
            return json(200, Map.of("IsLoyaltyMember", Boolean.TRUE.equals(user.get("loyaltyMember"))));
        });
        route("GET", PORTAL + "/nadprijava_profile.aspx", (r, x) -> {
            Map<?, ?> user = sessionUser(r);
            if (user == null) return text(401, "text/plain", "Unauthorized");
            String profile = write(user.get("profile"));
            return text(200, "text/plain", Base64.getEncoder().encodeToString(profile.getBytes(StandardCharsets.UTF_8)));
        });

        // Widget data for the user's own mobile numbers.
        route("GET", MOJ + "/api/mobile/usage/*", (r, n) -> line(r, n, StubServer::usage));
        route("GET", MOJ + "/api/mobile/serviceplan/*", (r, n) -> line(r, n, l -> Map.of("Name", l.get("Name"), "IsPrepaid", l.get("IsPrepaid"))));
        route("GET", MOJ + "/api/mobile/prepaid/balance/*", (r, n) -> line(r, n, l -> (Map<?, ?>) l.get("PrepaidBalance")));

        // Information lists, served from their data files.
        route("GET", PORTAL + "/sc-api/api/News/NOTIFICATIONS/", (r, x) -> file("notifications.json"));
        route("GET", MOJ + "/sc-api/api/FAQ", (r, x) -> file("faq.json"));
        route("GET", PORTAL + "/sc-api/api/StoreLocations/all", (r, x) -> file("stores.json"));
        route("GET", PORTAL + "/sc-api/api/Utilities/REGIONS/", (r, x) -> file("regions.json"));
        route("GET", PORTAL + "/sc-api/api/Utilities/STORETYPES/", (r, x) -> file("storetypes.json"));

        // Ad feed (plain stand-in) and the icons it names.
        route("GET", ADS + "/banner", (r, x) -> file("otherapps.json"));
        route("GET", ADS + "/icons/*", (r, name) -> new Response(200, "image/png", icon(name), new ArrayList<>()));

        route("GET", MAPS + "/maps/api/directions/json", (r, x) -> directions(r));

        gigaspotRoutes();
    }

    /** username -> tags claimed so far; seeded from gigaspots.json, claims of a run kept in memory. */
    private static final Map<String, java.util.Set<String>> CLAIMS = new ConcurrentHashMap<>();

    /**
     * The gigabyte hunt: the gigaspot list with the user's progress, and the claim.
     * Answers carry their own Status: list 200 (1 not a player, 2 business user); claim 9 won,
     * 10 won the last one, 6 claimed before, 7 claimed before and all won, 1 unknown tag, 2 too far
     * (checked only when a location is sent, after the claimed-before check). 401 without a session, 403 a claim with another id.
     */
    private static void gigaspotRoutes() {
        route("GET", MOJ + "/api/gigaspot", (r, x) -> {
            Map<?, ?> user = sessionUser(r), data = (Map<?, ?>) data("gigaspots.json");
            if (user == null) return text(401, "text/plain", "Unauthorized");
            if (Boolean.TRUE.equals(user.get("business"))) return json(200, Map.of("Status", 2, "msg", data.get("business")));
            Map<?, ?> player = (Map<?, ?>) ((Map<?, ?>) data.get("players")).get(user.get("username"));
            if (player == null) return json(200, Map.of("Status", 1, "msg", data.get("notPlayer")));
            java.util.Set<String> claimed = claims(user, player);
            List<Object> spots = new ArrayList<>();
            for (Object o : (List<?>) data.get("gigaspots")) {
                Map<Object, Object> spot = new LinkedHashMap<>((Map<?, ?>) o);
                spot.put("Claimed", claimed.contains(spot.remove("Tag")));
                spots.add(spot);
            }
            BigDecimal gb = (BigDecimal) data.get("GB");
            return json(200, Map.of("Status", 200, "msg", "", "Gigaspots", spots, "Stats", Map.of("Id", player.get("Id"),
                    "Current", gb.multiply(BigDecimal.valueOf(claimed.size())), "Total", gb.multiply(BigDecimal.valueOf(spots.size())))));
        });
        route("POST", MOJ + "/api/gigaspot/claim", (r, x) -> {
            Map<?, ?> user = sessionUser(r), data = (Map<?, ?>) data("gigaspots.json");
            if (user == null) return text(401, "text/plain", "Unauthorized");
            Map<?, ?> player = (Map<?, ?>) ((Map<?, ?>) data.get("players")).get(user.get("username"));
            Map<String, String> form = parseQuery(r.body());
            if (player == null || !player.get("Id").equals(form.get("id"))) return text(403, "text/plain", "Forbidden");
            java.util.Set<String> claimed = claims(user, player);
            List<?> spots = (List<?>) data.get("gigaspots");
            for (Object o : spots) {
                Map<?, ?> spot = (Map<?, ?>) o;
                if (!spot.get("Tag").equals(form.get("tag"))) continue;
                if (claimed.contains(spot.get("Tag"))) return json(200, Map.of("Status", claimed.size() == spots.size() ? 7 : 6, "msg", ""));
                double lat = Double.parseDouble(form.getOrDefault("latitude", "0")), lng = Double.parseDouble(form.getOrDefault("longitude", "0"));
                if ((lat != 0 || lng != 0) && metres(lat, lng, ((BigDecimal) spot.get("Latitude")).doubleValue(),
                        ((BigDecimal) spot.get("Longitude")).doubleValue()) > ((BigDecimal) spot.get("Radius")).doubleValue()) {
                    return json(200, Map.of("Status", 2, "msg", "Gigaspot je dlje, kot si ti. Pojdi bližje in poskusi znova."));
                }
                claimed.add((String) spot.get("Tag"));
                boolean all = claimed.size() == spots.size();
                return json(200, Map.of("Status", all ? 10 : 9, "msg", "Osvojil/a si " + data.get("GB") + " GB.",
                        "claimed_location", spot.get("Name")));
            }
            return json(200, Map.of("Status", 1, "msg", "Ta oznaka ni gigaspot."));
        });
    }

    private static java.util.Set<String> claims(Map<?, ?> user, Map<?, ?> player) {
        return CLAIMS.computeIfAbsent((String) user.get("username"), u -> {
            java.util.Set<String> set = ConcurrentHashMap.newKeySet();
            for (Object t : (List<?>) player.get("Claimed")) set.add((String) t);
            return set;
        });
    }

    /** Distance on the earth's surface in metres (haversine). */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- answers

    /** The signed-in user for the request's session cookie, or null. */
    static Map<?, ?> sessionUser(Request r) throws IOException {
        String session = r.cookie(SESSION_COOKIE);
        return session == null ? null : userByName(SESSIONS.get(session));
    }

    static Map<?, ?> userByName(String username) throws IOException {
        if (username == null) return null;
        for (Object u : (List<?>) data("users.json")) {
            if (username.equals(((Map<?, ?>) u).get("username"))) return (Map<?, ?>) u;
        }
        return null;
    }

    /** 401 without a session, 403 for a number that isn't the user's, 404 for one without data. */
    private static Response line(Request r, String msisdn, java.util.function.Function<Map<?, ?>, Object> answer) throws IOException {
        Map<?, ?> user = sessionUser(r);
        if (user == null) return text(401, "text/plain", "Unauthorized");
        Map<?, ?> profile = (Map<?, ?>) user.get("profile");
        boolean own = false;
        for (String kind : new String[]{"MobileNumberAccounts", "MobiAccounts"}) {
            if (profile.get(kind) instanceof List<?> accounts) {
                for (Object a : accounts) own |= msisdn.equals(((Map<?, ?>) a).get("MSISDN"));
            }
        }
        if (!own) return text(403, "text/plain", "Forbidden");
        Map<?, ?> l = (Map<?, ?>) ((Map<?, ?>) data("lines.json")).get(msisdn);
        Object body = l == null ? null : answer.apply(l);
        return body == null ? text(404, "text/plain", "Not found") : json(200, body);
    }

    /** Usage answer: Base and RoamingDataLimit as kept; each plan's Available is its Total less what was Used. */
    private static Object usage(Map<?, ?> line) {
        List<Object> plans = new ArrayList<>();
        for (Object o : (List<?>) line.get("ServicePlan")) {
            Map<Object, Object> plan = new LinkedHashMap<>();
            Object used = ((Map<?, ?>) o).get("Used");
            ((Map<?, ?>) o).forEach((k, v) -> {
                if (!k.equals("Used")) plan.put(k, v);
                if (k.equals("Total") && v instanceof BigDecimal total && used instanceof BigDecimal u) {
                    plan.put("Available", total.subtract(u).max(BigDecimal.ZERO));
                }
            });
            plans.add(plan);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("Base", line.get("Base"));
        out.put("ServicePlan", plans);
        out.put("RoamingDataLimit", line.get("RoamingDataLimit"));
        return out;
    }

    /** A route from origin to destination: first along the meridian, then along the parallel, as two steps. */
    private static Response directions(Request r) {
        // The public Directions API turns place names into positions and needs a key, answering
        // REQUEST_DENIED without one. Here any key, mode, waypoints or other parameters are
        // ignored and only "lat,lng" pairs are read, so a place name or a missing value gives
        // INVALID_REQUEST.
        double[] from = latLng(r.query().get("origin")), to = latLng(r.query().get("destination"));
        if (from == null || to == null) return json(200, Map.of("status", "INVALID_REQUEST", "routes", List.of()));
        double[] corner = {to[0], from[1]};
        List<Object> steps = new ArrayList<>();
        for (double[][] leg : new double[][][]{{from, corner}, {corner, to}}) {
            List<double[]> points = new ArrayList<>();
            // Each leg is a straight line cut into four equal parts (five points, both ends
            // included), not a road path as the public API returns. For example, from 46.0,14.0 to
            // 46.1,14.2 the corner is 46.1,14.0, and the first leg's latitudes run 46.0, 46.025,
            // 46.05, 46.075, 46.1.
            for (int i = 0; i <= 4; i++) {
                points.add(new double[]{leg[0][0] + (leg[1][0] - leg[0][0]) * i / 4, leg[0][1] + (leg[1][1] - leg[0][1]) * i / 4});
            }
            steps.add(Map.of("polyline", Map.of("points", encodePolyline(points))));
        }
        // Unlike the public API's answer, there is always exactly one route with one leg, and its
        // steps carry only their polylines: no overview_polyline, distance, duration,
        // instructions, bounds or waypoint details.
        return json(200, Map.of("status", "OK", "routes", List.of(Map.of("legs", List.of(Map.of("steps", steps))))));
    }

    private static double[] latLng(String s) {
        try {
            String[] p = s.split(",");
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Encoded polyline: each coordinate in 1e-5 degrees as the difference to the previous point,
     * shifted left one bit (inverted when negative), cut into 5-bit groups from the low end, each
     * group but the last or'ed with 0x20, plus 63, as a character.
     */
    static String encodePolyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    /** A small solid square PNG, its colour taken from the icon's name. */
    private static byte[] icon(String name) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = (name.hashCode() & 0x7f7f7f) | 0x404040;
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static Object data(String file) throws IOException {
        return parse(Files.readString(dataDir.resolve(file)));
    }

    static Response file(String name) throws IOException {
        return json(200, data(name));
    }

    static Response json(int status, Object body) {
        return text(status, "application/json; charset=utf-8", write(body));
    }

    static Response text(int status, String type, String body) {
        return new Response(status, type, body.getBytes(StandardCharsets.UTF_8), new ArrayList<>());
    }

    private static String token() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---------------------------------------------------------------- HTTP

    private static void serve(Socket s) {
        try (s) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] start = readLine(in).split(" ");
            Map<String, String> headers = new LinkedHashMap<>();
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                int c = h.indexOf(':');
                if (c > 0) headers.merge(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim(), (a, b) -> a + "; " + b);
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String target = start[1], host = headers.getOrDefault("host", "").replaceFirst(":443$", "");
            int q = target.indexOf('?');
            Request r = new Request(start[0], host, q < 0 ? target : target.substring(0, q),
                    parseQuery(q < 0 ? "" : target.substring(q + 1)), headers, new String(body, StandardCharsets.UTF_8));
            Response res;
            try {
                res = dispatch(r);
            } catch (Exception e) {
                e.printStackTrace();
                res = text(500, "text/plain", "Error: " + e);
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 " + res.status() + " " + reason(res.status()) + "\r\n");
            for (String[] h : res.headers()) head.append(h[0]).append(": ").append(h[1]).append("\r\n");
            head.append("Content-Type: ").append(res.type()).append("\r\nContent-Length: ").append(res.body().length)
                    .append("\r\nConnection: close\r\n\r\n");
            OutputStream out = s.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(res.body());
            out.flush();
        } catch (Exception e) {
            // a client that went away or failed the handshake: nothing to answer
        }
    }

    private static Response dispatch(Request r) throws Exception {
        String key = r.method() + " " + r.host() + r.path();
        Handler exact = ROUTES.get(key);
        if (exact != null) return exact.handle(r, "");
        for (Map.Entry<String, Handler> e : ROUTES.entrySet()) {
            String k = e.getKey();
            if (k.endsWith("*") && key.startsWith(k.substring(0, k.length() - 1))) {
                return e.getValue().handle(r, key.substring(k.length() - 1));
            }
        }
        return text(404, "text/plain", "Not found: " + key);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String reason(int status) {
        return switch (status) {
            case 200 -> "OK";
            case 302 -> "Found";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 422 -> "Unprocessable Entity";
            default -> "Internal Server Error";
        };
    }

    // ---------------------------------------------------------------- JSON
    // Objects become LinkedHashMap, arrays ArrayList, numbers BigDecimal; write() turns them back.

    static Object parse(String text) {
        int[] pos = {0};
        Object v = value(text, pos);
        skip(text, pos);
        if (pos[0] != text.length()) throw new IllegalArgumentException("JSON: extra text at " + pos[0]);
        return v;
    }

    private static void skip(String s, int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
    }

    private static Object value(String s, int[] p) {
        skip(s, p);
        char c = s.charAt(p[0]);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            p[0]++;
            skip(s, p);
            if (s.charAt(p[0]) == '}') { p[0]++; return map; }
            while (true) {
                skip(s, p);
                String key = (String) value(s, p);
                skip(s, p);
                expect(s, p, ':');
                map.put(key, value(s, p));
                skip(s, p);
                if (s.charAt(p[0]++) == '}') return map;
                p[0]--;
                expect(s, p, ',');
            }
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            p[0]++;
            skip(s, p);
            if (s.charAt(p[0]) == ']') { p[0]++; return list; }
            while (true) {
                list.add(value(s, p));
                skip(s, p);
                if (s.charAt(p[0]++) == ']') return list;
                p[0]--;
                expect(s, p, ',');
            }
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            for (p[0]++; (c = s.charAt(p[0]++)) != '"'; ) {
                if (c != '\\') { sb.append(c); continue; }
                c = s.charAt(p[0]++);
                switch (c) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> { sb.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16)); p[0] += 4; }
                    default -> sb.append(c);
                }
            }
            return sb.toString();
        }
        for (String word : new String[]{"true", "false", "null"}) {
            if (s.startsWith(word, p[0])) {
                p[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = p[0];
        while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) p[0]++;
        if (start == p[0]) throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + start);
        return new BigDecimal(s.substring(start, p[0]));
    }

    private static void expect(String s, int[] p, char c) {
        if (s.charAt(p[0]++) != c) throw new IllegalArgumentException("JSON: expected '" + c + "' at " + (p[0] - 1));
    }

    static String write(Object v) {
        StringBuilder sb = new StringBuilder();
        write(v, sb);
        return sb.toString();
    }

    private static void write(Object v, StringBuilder sb) {
        if (v instanceof Map<?, ?> m) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(sep);
                write(String.valueOf(e.getKey()), sb);
                sb.append(':');
                write(e.getValue(), sb);
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List<?> l) {
            sb.append('[');
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append(',');
                write(l.get(i), sb);
            }
            sb.append(']');
        } else if (v instanceof String str) {
            sb.append('"');
            for (char c : str.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c)); // ASCII only: clients read with their default charset
                else sb.append(c);
            }
            sb.append('"');
        } else if (v instanceof BigDecimal d) {
            sb.append(d.toPlainString());
        } else {
            sb.append(v); // Boolean, other numbers, null
        }
    }
}
