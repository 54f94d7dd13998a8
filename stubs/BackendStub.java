/*
 * BackendStub: a stand-in for the iBeacon app's backend, which is not available here.
 * It serves the three calls the app makes (see data/api/UserApiService.kt and BeaconApiService.kt):
 *   POST /api/users            {"nickName","deviceUuid"} -> {"success","message","data":{"nickName","deviceUuid"}|null}
 *   POST /api/location-report  {"nickName","beaconUuid","beaconMajor","beaconMinor","timestamp"} -> {"success","message"}
 *   GET  /api/beacons          -> {"success":true,"message","data":[...contents of beacons.json...]}
 * Users live in memory only. Every request is printed to stdout; other paths answer 404.
 * Run with the JDK alone:  java stubs/BackendStub.java [port=3881] [beacons.json=stubs/beacons.json]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {
    private static final Pattern PAIR = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Map<String, String> users = new ConcurrentHashMap<>(); // nickName -> deviceUuid
    private static Path beaconsFile;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3881;
        beaconsFile = Path.of(args.length > 1 ? args[1] : "stubs/beacons.json");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", BackendStub::handle);
        server.start();
        System.out.println("BackendStub on http://127.0.0.1:" + port + "/ (beacons from " + beaconsFile.toAbsolutePath() + ")");
    }

    private static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(method + " " + path + (body.isEmpty() ? "" : " " + body));
        try {
            if (method.equals("POST") && path.equals("/api/users")) {
                createUser(ex, parse(body));
            } else if (method.equals("POST") && path.equals("/api/location-report")) {
                locationReport(ex, parse(body));
            } else if (method.equals("GET") && path.equals("/api/beacons")) {
                String list = Files.readString(beaconsFile, StandardCharsets.UTF_8).trim();
                send(ex, 200, "{\"success\":true,\"message\":\"OK\",\"data\":" + list + "}");
            } else {
                send(ex, 404, result(false, "Not found: " + method + " " + path));
            }
        } catch (Exception e) {
            send(ex, 500, result(false, "Server error: " + e));
        }
    }

    private static void createUser(HttpExchange ex, Map<String, String> req) throws IOException {
        String nick = req.get("nickName"), uuid = req.get("deviceUuid");
        if (nick == null || nick.isEmpty() || uuid == null || uuid.isEmpty()) {
            send(ex, 400, result(false, "nickName and deviceUuid are required"));
            return;
        }
        String existing = users.putIfAbsent(nick, uuid);
        if (existing != null && !existing.equals(uuid)) {
            send(ex, 200, "{\"success\":false,\"message\":\"Nickname already in use: " + esc(nick) + "\",\"data\":null}");
            return;
        }
        send(ex, 200, "{\"success\":true,\"message\":\"" + (existing == null ? "User created" : "User already registered")
                + "\",\"data\":{\"nickName\":\"" + esc(nick) + "\",\"deviceUuid\":\"" + esc(uuid) + "\"}}");
    }

    private static void locationReport(HttpExchange ex, Map<String, String> req) throws IOException {
        String nick = req.get("nickName");
        if (nick == null || !users.containsKey(nick)) {
            send(ex, 200, result(false, "Unknown user: " + nick));
            return;
        }
        boolean noBeacon = req.getOrDefault("beaconUuid", "").isEmpty();
        send(ex, 200, result(true, noBeacon ? "No-beacon report saved" : "Location report saved"));
    }

    /** Reads the "key": "value" string pairs of a flat JSON object. */
    private static Map<String, String> parse(String json) {
        Map<String, String> map = new HashMap<>();
        Matcher m = PAIR.matcher(json);
        while (m.find()) map.put(m.group(1), unescape(m.group(2)));
        return map;
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) { sb.append(c); continue; }
            char n = s.charAt(++i);
            switch (n) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                default -> sb.append(n); // \" \\ \/
            }
        }
        return sb.toString();
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String result(boolean success, String message) {
        return "{\"success\":" + success + ",\"message\":\"" + esc(message) + "\"}";
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
