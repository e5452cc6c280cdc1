// Stand-in for the user's server, for tests and the start example: a small working replacement of
// the JSON-RPC endpoints that the app calls, on com.sun.net.httpserver at 127.0.0.1. It holds its
// own databases, users (with passwords, an optional TOTP secret and a file store) and sessions.
// Run on its own: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StubServer -Dexec.args=8069
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class StubServer {
    private static final String ACCESS_DENIED = "odoo.exceptions.AccessDenied";
    private final HttpServer server;
    private final List<String> databases = new ArrayList<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private boolean enterprise = false;
    private boolean refuseDatabaseList = false;
    private String basicAuth;
    private String redirectTo;
    private int redirectStatus;
    private volatile Headers lastRequestHeaders;

    private static class User {
        int uid;
        String login, password, name;
        byte[] totpSecret;
    }

    private static class Session {
        String db, csrfToken;
        User user;
        boolean totpPassed;
    }

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public StubServer addDatabase(String name) {
        databases.add(name);
        return this;
    }

    public StubServer addUser(String login, String password, String name) {
        User user = new User();
        user.uid = users.size() + 2;
        user.login = login;
        user.password = password;
        user.name = name;
        users.put(login, user);
        return this;
    }

    public StubServer setTotpSecret(String login, byte[] secret) {
        users.get(login).totpSecret = secret;
        return this;
    }

    public StubServer setEnterprise(boolean enterprise) {
        this.enterprise = enterprise;
        return this;
    }

    public StubServer setRefuseDatabaseList(boolean refuse) {
        refuseDatabaseList = refuse;
        return this;
    }

    /**
     * Answers every request with a permanent redirect to the same address over https.
     */
    public StubServer setRedirectToHttps(boolean redirect) {
        return setRedirect(redirect ? 301 : 0, getUrl().replace("http:", "https:"));
    }

    /**
     * Answers every request with the given redirect status to the same path and query on another
     * root address; status 0 stops redirecting.
     */
    public StubServer setRedirect(int status, String rootUrl) {
        redirectStatus = status;
        redirectTo = rootUrl;
        return this;
    }

    /**
     * The headers of the last request received, or null before any.
     */
    public Headers getLastRequestHeaders() {
        return lastRequestHeaders;
    }

    /**
     * Puts HTTP basic authentication ("user:password") in front of every endpoint.
     */
    public StubServer setBasicAuth(String credentials) {
        basicAuth = credentials;
        return this;
    }

    /**
     * A file that /web/content answers, by GET or POST, to a signed-in session.
     */
    public StubServer addFile(String name, byte[] content) {
        files.put(name, content);
        return this;
    }

    /**
     * The RFC 6238 code (HMAC-SHA1, 30 s steps, 6 digits) of the secret at the given time.
     */
    public static String totp(byte[] secret, long timeMillis) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30000).array());
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1000000;
            return String.format(Locale.ROOT, "%06d", binary);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        lastRequestHeaders = exchange.getRequestHeaders();
        if (basicAuth != null && !("Basic " + Base64.getEncoder().encodeToString(basicAuth.getBytes(StandardCharsets.UTF_8)))
                .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stub\"");
            send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (redirectStatus != 0) {
            exchange.getResponseHeaders().set("Location", redirectTo + exchange.getRequestURI());
            send(exchange, redirectStatus, "text/plain", new byte[0]);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String sessionId = cookie(exchange, "session_id");
        Session session = sessionId == null ? null : sessions.get(sessionId);
        switch (path) {
            case "/web/webclient/version_info":
                // Reports the fixed version 17.0 final whatever the request, adding "e" only after
                // setEnterprise(true), whereas the server this stub imitates reports its own
                // installed version and edition.
                JSONArray version = new JSONArray().put(17).put(0).put(0).put("final").put(0).put(enterprise ? "e" : "");
                rpc(exchange, new JSONObject().put("server_version_info", version), null);
                break;
            case "/web/database/list":
                if (refuseDatabaseList) {
                    rpc(exchange, null, serverError(ACCESS_DENIED, "in list_dbs", "Access Denied"));
                } else {
                    rpc(exchange, new JSONArray(databases), null);
                }
                break;
            case "/web/session/authenticate":
                authenticate(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("params"));
                break;
            case "/web/session/get_session_info":
                if (session == null || !session.totpPassed) {
                    rpc(exchange, null, serverError("odoo.http.SessionExpiredException", "in get_session_info", "Session expired"));
                } else {
                    rpc(exchange, userInfo(session), null);
                }
                break;
            case "/web/login/totp":
                totp(exchange, session, post ? form(new String(body, StandardCharsets.UTF_8)) : null);
                break;
            case "/web/image":
                image(exchange, query(exchange));
                break;
            case "/web/content":
                Map<String, String> params = post ? form(new String(body, StandardCharsets.UTF_8)) : query(exchange);
                byte[] file = files.get(String.valueOf(params.get("name")));
                if (session == null || !session.totpPassed || file == null) {
                    send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                } else {
                    exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + params.get("name") + "\"");
                    send(exchange, 200, "application/octet-stream", file);
                }
                break;
            case "/web":
                String who = session != null && session.totpPassed ? session.user.name : "nobody";
                html(exchange, "<html><head><title>Web client</title></head><body>Signed in as " + who + "</body></html>");
                break;
            default:
                send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void authenticate(HttpExchange exchange, JSONObject params) throws IOException, JSONException {
        String db = params.optString("db");
        if (!databases.contains(db)) {
            rpc(exchange, null, serverError("psycopg2.OperationalError", "in authenticate", "database \"" + db + "\" does not exist"));
            return;
        }
        User user = users.get(params.optString("login"));
        if (user == null || !user.password.equals(params.optString("password"))) {
            rpc(exchange, null, serverError(ACCESS_DENIED, "in authenticate", "Access Denied"));
            return;
        }
        Session session = new Session();
        session.db = db;
        session.user = user;
        session.totpPassed = user.totpSecret == null;
        session.csrfToken = token();
        String sessionId = token();
        sessions.put(sessionId, session);
        exchange.getResponseHeaders().add("Set-Cookie", "session_id=" + sessionId + "; Path=/; HttpOnly");
        rpc(exchange, userInfo(session), null);
    }

    private void totp(HttpExchange exchange, Session session, Map<String, String> form) throws IOException, JSONException {
        if (session == null) {
            send(exchange, 403, "text/plain", "No session".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (form != null && session.csrfToken.equals(form.get("csrf_token")) && session.user.totpSecret != null) {
            long now = System.currentTimeMillis();
            String code = form.get("totp_token");
            for (long step = -1; step <= 1; step++) {
                if (totp(session.user.totpSecret, now + step * 30000).equals(code)) {
                    session.totpPassed = true;
                    exchange.getResponseHeaders().set("Location", "/web");
                    send(exchange, 303, "text/plain", new byte[0]);
                    return;
                }
            }
        }
        html(exchange, "<html><head><script>var config = {\n csrf_token: \"" + session.csrfToken + "\",\n};</script></head>"
                + "<body><form method=\"post\"><input id=\"totp_token\" name=\"totp_token\"/></form></body></html>");
    }

    private void image(HttpExchange exchange, Map<String, String> query) throws IOException {
        User user = null;
        for (User candidate : users.values()) {
            if (String.valueOf(candidate.uid).equals(query.get("id"))) {
                user = candidate;
            }
        }
        if (user == null || !"res.users".equals(query.get("model")) || !"image_medium".equals(query.get("field"))) {
            send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Serves a generated 16 by 16 single-colour PNG instead of a stored user picture; the hue
        // is uid / 7, so the first added user (uid 2) gets hue 2/7 and each later uid shifts the
        // colour.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int color = Color.HSBtoRGB(user.uid / 7f, 0.6f, 0.8f);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static JSONObject userInfo(Session session) throws JSONException {
        return new JSONObject()
                .put("uid", session.totpPassed ? session.user.uid : JSONObject.NULL)
                .put("username", session.user.login)
                .put("db", session.db)
                .put("name", session.user.name);
    }

    private static JSONObject serverError(String name, String where, String message) throws JSONException {
        String debug = "Traceback (most recent call last):\n  File \"server.py\", line 1, " + where + "\n" + name + ": " + message;
        return new JSONObject().put("code", 200).put("message", "Server Error")
                .put("data", new JSONObject().put("name", name).put("debug", debug).put("message", message));
    }

    private void rpc(HttpExchange exchange, Object result, JSONObject error) throws IOException, JSONException {
        // Always answers with a null id instead of echoing the id of the JSON-RPC request, as a
        // JSON-RPC 2.0 server would.
        JSONObject answer = new JSONObject().put("jsonrpc", "2.0").put("id", JSONObject.NULL);
        if (error != null) {
            answer.put("error", error);
        } else {
            answer.put("result", result);
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange exchange, String page) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String token() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1].replace("\"", "");
                }
            }
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return form(query == null ? "" : query);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    public static void main(String[] args) throws IOException, JSONException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8069)
                .addDatabase("demo").addUser("admin", "admin", "Administrator").start();
        System.out.println("Server stand-in at " + server.getUrl() + " (database demo, login admin, password admin)");
    }
}
