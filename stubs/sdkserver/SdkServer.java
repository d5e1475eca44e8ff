/*
 * Stand-in for the SDK's servers (the game's and the SDK maker's servers are not rebuilt): one small
 * HTTP server on 127.0.0.1 that answers the SDK's provision and AuthV4 requests from the request and
 * its own state (devices, players, provider accounts, sessions). Answers are JSON
 * {"code": 0 or an error, "msg", "data"}; the profile page is HTML.
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SdkServer {
    private final HttpServer http;
    private final List<String> providers;
    private final Map<Long, JSONObject> players = new HashMap<>();
    /** "PROVIDER:user id" (or "GUEST:did") to player id. */
    private final Map<String, Long> accounts = new HashMap<>();
    private int dids;

    /** A server for an app that offers sign-in with these provider types. */
    public SdkServer(List<String> providers) throws IOException {
        this.providers = providers;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
    }

    /** Starts serving; answers the root URL. */
    public String start() {
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/auth/profile")) {
                profile(exchange);
                return;
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            JSONObject data;
            synchronized (this) {
                data = answer(path, request);
            }
            send(exchange, 200, "application/json", (data == null ? fail(404, "no such API " + path)
                    : data.has("code") ? data : new JSONObject().put("code", 0).put("msg", "ok").put("data", data)).toString());
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static JSONObject fail(int code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private JSONObject answer(String path, JSONObject request) throws Exception {
        switch (path) {
            case "/provision/getinfo":
                return new JSONObject();
            case "/provision/integration":
                String did = request.optString("did");
                if (did.isEmpty() || did.equals("null")) {
                    did = String.valueOf(1000 + ++dids);
                }
                return new JSONObject().put("did", did).put("maintenance", new JSONArray());
            case "/provision/maintenance":
                return new JSONObject().put("maintenance", new JSONArray());
            case "/provision/whitelist":
                return new JSONObject().put("white_list", new JSONArray().put("127.0.0.1"));
            case "/provision/metadata":
                return new JSONObject().put("hive_country", request.optString("country"))
                        .put("game_id", request.optString("appid")).put("providers", new JSONArray(providers));
            case "/auth/signin":
                return signIn(request);
            case "/auth/checksession":
                JSONObject player = session(request);
                return player == null ? fail(401, "invalid session") : player;
            case "/auth/resolve":
                return resolve(request);
            case "/auth/signout":
                JSONObject signedOut = session(request);
                if (signedOut == null) {
                    return fail(401, "invalid session");
                }
                signedOut.put("player_token", "");
                return new JSONObject();
            case "/auth/idptoken":
                String code = request.optString("code");
                if (code.isEmpty()) {
                    return fail(400, "no code");
                }
                return new JSONObject().put("user_id", request.optString("provider") + "-" + Integer.toHexString(code.hashCode()))
                        .put("token", UUID.randomUUID().toString());
            default:
                return null;
        }
    }

    private JSONObject session(JSONObject request) {
        JSONObject player = players.get(request.optLong("player_id"));
        String token = request.optString("player_token");
        return player == null || token.isEmpty() || !token.equals(player.optString("player_token")) ? null : player;
    }

    private String account(JSONObject request) {
        String provider = request.optString("provider");
        return provider + ":" + (provider.equals("GUEST") ? request.optString("did") : request.optString("provider_user_id"));
    }

    /** The provider account's player (a new one for a new account), with a new session token. */
    private JSONObject signIn(JSONObject request) throws Exception {
        if (!request.optString("provider").equals("GUEST") && request.optString("provider_user_id").isEmpty()) {
            return fail(400, "no provider account");
        }
        String account = account(request);
        Long id = accounts.get(account);
        long current = request.optLong("player_id");
        if (id != null && current != 0 && id != current && players.containsKey(current)) {
            return new JSONObject().put("conflict", new JSONObject()
                    .put("current", new JSONObject().put("player_id", current))
                    .put("other", new JSONObject().put("player_id", id)));
        }
        if (id == null) {
            id = current != 0 && players.containsKey(current) ? current : 20000L + players.size() + 1;
            accounts.put(account, id);
            players.putIfAbsent(id, new JSONObject().put("player_id", id).put("providers", new JSONObject()));
        }
        return issue(id, request);
    }

    /** Settles a conflict for the player chosen of the two: the provider account stays with it. */
    private JSONObject resolve(JSONObject request) throws Exception {
        long chosen = request.optLong("selected_player_id");
        Long owner = accounts.get(account(request));
        if (owner == null || (chosen != owner && chosen != request.optLong("player_id")) || !players.containsKey(chosen)) {
            return fail(400, "not a player of the conflict");
        }
        accounts.put(account(request), chosen);
        return issue(chosen, request);
    }

    private JSONObject issue(long id, JSONObject request) throws Exception {
        JSONObject player = players.get(id);
        player.getJSONObject("providers").put(request.optString("provider"), request.optString("provider_user_id"));
        player.put("player_token", UUID.randomUUID().toString()).put("did", request.optString("did"));
        return player;
    }

    private void profile(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JSONObject player;
        synchronized (this) {
            player = session(new JSONObject(query));
        }
        if (player == null) {
            send(exchange, 401, "text/html", "<html><body>Sign in first</body></html>");
        } else {
            send(exchange, 200, "text/html", "<html><body><h1>Player " + player.optLong("player_id") + "</h1></body></html>");
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
