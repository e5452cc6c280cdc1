// Stand-in for the push server, for tests: receives the accounts that a device syncs
// (JSON-RPC POST /api/sync_accounts) on com.sun.net.httpserver at 127.0.0.1, and keeps what it
// was sent. It sends no push messages.
package stubs;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {
    private final HttpServer server;
    private final List<JSONObject> syncs = new CopyOnWriteArrayList<>();

    public PushServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/sync_accounts", exchange -> {
            byte[] body;
            try {
                JSONObject params = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getJSONObject("params");
                syncs.add(params);
                body = new JSONObject().put("jsonrpc", "2.0")
                        .put("result", new JSONObject().put("accounts", params.getJSONArray("accounts").length()))
                        .toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                body = new byte[0];
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(body.length == 0 ? 400 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public PushServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The params of each sync received, oldest first.
     */
    public List<JSONObject> getSyncs() {
        return syncs;
    }
}
