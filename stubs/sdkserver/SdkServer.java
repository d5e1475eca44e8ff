/*
 * Stand-in for the SDK's servers (the game's and the SDK maker's servers are not rebuilt): one small
 * HTTP server on 127.0.0.1 that answers the SDK's provision, AuthV4 (with profiles, provider
 * connections, blacklist and its pages), adult check, IAP v2 (markets, shops, purchase verification,
 * Lebi), IAP v4 (the app's market), device-management, promotion (pages, badges, banners, invitations
 * and their links),
 * remote push and analytics requests from the request and its own state
 * (devices, players, provider accounts, sessions, the catalog, verified purchases, Lebi balances and
 * trades, each player's registered devices and the SMS codes sent, logs).
 * Answers are JSON {"code": 0 or an error, "msg", "data"}; pages are HTML. Lebi balances are zero
 * unless a test's own call sets one.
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
import java.util.ArrayList;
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
    private String root;

    /** The IAP v2 markets the app offers, by market id (1 Apple, 2 Google Play, 3 Lebi). */
    public final List<Integer> iapMarkets = new ArrayList<>(List.of(2));
    /** The app's IAP v4 market (7: Huawei AppGallery) and its consumable and subscription pids. */
    public int iapV4Market = 7;
    public final List<String> iapV4Pids = new ArrayList<>(List.of("hw.gem100", "hw.gem500"));
    public final List<String> iapV4SubscriptionPids = new ArrayList<>(List.of("hw.vip.month"));
    /** The catalog: the game's products per location and market, with the market's pid and price. */
    private final JSONArray catalog = new JSONArray();
    /** Every purchase the SDK reported, verified or failed, in order. */
    public final List<JSONObject> purchases = new ArrayList<>();
    public final List<JSONObject> analyticsLogs = new ArrayList<>();
    private final java.util.Set<String> verifiedTokens = new java.util.HashSet<>();
    private final Map<String, Integer> lebiBalances = new HashMap<>();
    private final Map<String, JSONObject> lebiTrades = new HashMap<>();
    /** Whether sign-in marks the accounts for device management, and how many devices an account may have. */
    public boolean deviceManagement;
    public int maxDevices = 2;
    private final Map<Long, JSONArray> devices = new HashMap<>();
    private final Map<String, JSONObject> smsCodes = new HashMap<>();
    private int deviceSeq;
    /** Maintenance notices of the app, and blacklist notices per player id. */
    public final JSONArray maintenance = new JSONArray();
    public final Map<Long, JSONArray> blacklist = new HashMap<>();
    /** Promotion data: the menus' badges and the banners {campaign, banner, ...}. */
    public final JSONArray badges = new JSONArray();
    public final JSONArray banners = new JSONArray();
    private final Map<Long, JSONObject> remotePush = new HashMap<>();
    private static final java.util.Set<String> PAGES = java.util.Set.of("/iap/v2/market_select", "/iap/v2/lebi/charge", "/customer/ask",
            "/auth/adult/page", "/auth/terms", "/auth/inquiry", "/auth/myinquiry", "/auth/chatbot", "/social/community",
            "/promotion/view", "/promotion/news", "/promotion/offerwall", "/promotion/custom");
    /** The adult check's answer per player id ("Y": the age-confirmation page, else "N"), and the checks asked, in order. */
    public final Map<String, String> adultCheck = new HashMap<>();
    public final List<JSONObject> adultChecks = new ArrayList<>();
    /** The player whose invite link was opened last, until the next player is created: that player's sender. */
    private Long inviter;
    /** The code of the last SMS sent, as the player's phone would show it. */
    public String lastSmsCode;

    /** A server for an app that offers sign-in with these provider types. */
    public SdkServer(List<String> providers) throws Exception {
        this.providers = providers;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        for (Object[] p : new Object[][] {
                {"MAIN", 1, "gem_100", "apple.gem100", 1.99, "USD"}, {"MAIN", 2, "gem_100", "com.galvivo.gem100", 1.99, "USD"},
                {"MAIN", 2, "gem_500", "com.galvivo.gem500", 7.99, "USD"}, {"MAIN", 3, "gem_100", "lebi.gem100", 6.0, "CNY"},
                {"MAIN", 3, "gem_500", "lebi.gem500", 30.0, "CNY"}}) {
            catalog.put(new JSONObject().put("location", p[0]).put("market_id", p[1]).put("game_pid", p[2])
                    .put("market_pid", p[3]).put("price", p[4]).put("currency", p[5]).put("title", p[2] + " gems"));
        }
    }

    /** A device registered to the player before this run. */
    public synchronized void addDevice(long playerId, String key, String model) throws Exception {
        devices.computeIfAbsent(playerId, id -> new JSONArray()).put(new JSONObject().put("seq", "D" + ++deviceSeq)
                .put("key", key).put("model", model).put("registered", System.currentTimeMillis()));
    }

    /** A test's own call: the Lebi balance of the account with this uid. */
    public synchronized void setLebiBalance(String uid, int balance) {
        lebiBalances.put(uid, balance);
    }

    /** Starts serving; answers the root URL. */
    public String start() {
        http.start();
        root = "http://127.0.0.1:" + http.getAddress().getPort();
        return root;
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
            if (path.startsWith("/invite/")) {
                Long from = Long.valueOf(path.substring("/invite/".length()));
                synchronized (this) {
                    inviter = from;
                }
                send(exchange, 200, "text/html", "<html><body>Invited by player " + from + "</body></html>");
                return;
            }
            if (PAGES.contains(path)) {
                send(exchange, 200, "text/html", "<html><body>" + path + "</body></html>");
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
                return new JSONObject().put("maintenance", maintenance);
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
            case "/auth/blacklist":
            case "/auth/connect":
            case "/auth/disconnect":
            case "/push/remote/get":
            case "/push/remote/set":
                JSONObject signedIn = session(request);
                return signedIn == null ? fail(401, "invalid session") : player(path, signedIn, request);
            case "/auth/profiles":
                JSONArray profiles = new JSONArray();
                JSONArray ids = request.optJSONArray("player_ids");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    if (players.containsKey(ids.getLong(i))) {
                        profiles.put(new JSONObject().put("player_id", ids.getLong(i)).put("player_name", "Player " + ids.getLong(i))
                                .put("image_url", root + "/auth/image/" + ids.getLong(i)));
                    }
                }
                return new JSONObject().put("profiles", profiles);
            case "/promotion/data":
                return new JSONObject().put("badges", badges).put("offerwall", banners.length() > 0);
            case "/promotion/banners":
                JSONArray matching = new JSONArray();
                for (int i = 0; i < banners.length(); i++) {
                    JSONObject banner = banners.getJSONObject(i);
                    if ((request.optString("campaign").equals("ALL") || banner.optString("campaign").equals(request.optString("campaign")))
                            && banner.optString("banner").equals(request.optString("banner"))) {
                        matching.put(banner);
                    }
                }
                return new JSONObject().put("banners", matching);
            case "/promotion/viewinfo":
                return new JSONObject().put("views", new JSONArray().put(new JSONObject()
                        .put("url", root + "/promotion/custom?type=" + request.optString("type") + "&key=" + request.optString("key"))
                        .put("post_string", "player_id=" + request.optLong("player_id"))));
            case "/promotion/invitation":
                return new JSONObject().put("invite_message", "Come and play with me!")
                        .put("invite_link", root + "/invite/" + request.optLong("player_id"));
            case "/promotion/invitation/sender":
                JSONObject invited = players.get(request.optLong("player_id"));
                return new JSONObject().put("sender_vid", invited == null ? "" : invited.optString("invited_by"));
            case "/auth/adult":
                adultChecks.add(request);
                JSONObject adult = players.get(request.optLong("vid"));
                if (adult == null || !adult.optString("player_token").equals(request.optString("vid_sessionkey"))) {
                    return fail(401, "invalid session");
                }
                String check = adultCheck.getOrDefault(request.optString("vid"), "N");
                return new JSONObject().put("code", 0).put("result", check)
                        .put("result_msg", check.equals("Y") ? "confirm your age" : "").put("auth_url", root + "/auth/adult/page");
            case "/auth/idptoken":
                String code = request.optString("code");
                if (code.isEmpty()) {
                    return fail(400, "no code");
                }
                return new JSONObject().put("user_id", request.optString("provider") + "-" + Integer.toHexString(code.hashCode()))
                        .put("token", UUID.randomUUID().toString());
            case "/iap/v2/market":
                JSONArray markets = new JSONArray();
                for (int market : iapMarkets) {
                    JSONArray pids = new JSONArray();
                    for (JSONObject product : catalog(market)) {
                        pids.put(product.getString("market_pid"));
                    }
                    markets.put(new JSONObject().put("market_id", market).put("market_app_id", "app-" + market).put("market_pid_list", pids));
                }
                return new JSONObject().put("market_list", markets).put("market_select_url", root + "/iap/v2/market_select");
            case "/iap/v4/market":
                return new JSONObject().put("market_id", iapV4Market).put("pid_list", new JSONArray(iapV4Pids))
                        .put("subscription_pid_list", new JSONArray(iapV4SubscriptionPids));
            case "/iap/v2/shop":
                return shop(request);
            case "/iap/v2/purchase/check":
                return gameProduct(request.optString("pid"), null) == null ? fail(404, "no product " + request.optString("pid")) : new JSONObject();
            case "/iap/v2/purchase":
                purchases.add(request);
                return purchase(request);
            case "/iap/v2/lebi/items":
                JSONArray items = new JSONArray();
                for (JSONObject product : catalog(3)) {
                    items.put(new JSONObject().put("marketPid", product.get("market_pid")).put("price", product.get("price"))
                            .put("currency", product.get("currency")).put("title", product.get("title")));
                }
                return new JSONObject().put("items", items);
            case "/iap/v2/lebi/balance":
                return request.optString("uid").isEmpty() ? fail(401, "no Lebi account")
                        : new JSONObject().put("total", lebiBalances.getOrDefault(request.optString("uid"), 0));
            case "/iap/v2/lebi/purchase":
                return lebiPurchase(request);
            case "/device/check":
            case "/device/list":
            case "/device/sms":
            case "/device/sms/verify":
            case "/device/add":
            case "/device/remove":
                JSONObject owner = players.get(request.optLong("vid"));
                if (owner == null || !owner.optString("player_token").equals(request.optString("vid_sessionkey"))) {
                    return fail(401, "invalid session");
                }
                return device(path, owner, request);
            case "/analytics/log":
                analyticsLogs.add(request);
                return new JSONObject();
            default:
                return null;
        }
    }

    private List<JSONObject> catalog(int market) throws Exception {
        List<JSONObject> products = new ArrayList<>();
        for (int i = 0; i < catalog.length(); i++) {
            if (catalog.getJSONObject(i).getInt("market_id") == market) {
                products.add(catalog.getJSONObject(i));
            }
        }
        return products;
    }

    /** The catalog's product of the game pid, of the market pid where one is given. */
    private JSONObject gameProduct(String gamePid, String marketPid) throws Exception {
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject product = catalog.getJSONObject(i);
            if (product.getString("game_pid").equals(gamePid) && (marketPid == null || product.getString("market_pid").equals(marketPid))) {
                return product;
            }
        }
        return null;
    }

    private static JSONObject iapProduct(JSONObject product, double price, String currency) throws Exception {
        return new JSONObject().put("gamePid", product.get("game_pid")).put("marketPid", product.get("market_pid"))
                .put("price", price).put("currency", currency).put("title", product.get("title"));
    }

    /** The location's products that the market sells, at the market's own prices. */
    private JSONObject shop(JSONObject request) throws Exception {
        String location = request.optString("location_code");
        JSONArray marketProducts = request.optJSONArray("market_product_list");
        JSONArray products = new JSONArray();
        for (int i = 0; marketProducts != null && i < marketProducts.length(); i++) {
            JSONObject marketProduct = marketProducts.getJSONObject(i);
            for (int j = 0; j < catalog.length(); j++) {
                JSONObject product = catalog.getJSONObject(j);
                if (product.getString("location").equals(location) && product.getString("market_pid").equals(marketProduct.optString("marketPid"))) {
                    products.put(iapProduct(product, marketProduct.optDouble("price"), marketProduct.optString("currency")));
                }
            }
        }
        return new JSONObject().put("shop", new JSONObject().put("location_code", location).put("products", products));
    }

    /**
     * Verifies a purchase's receipt once: a Google Play purchase of the market pid whose token was not
     * used before, or a Lebi trade of the item not yet given. A failed purchase (status 0) is only kept.
     */
    private JSONObject purchase(JSONObject request) throws Exception {
        if (request.optInt("market_purchase_status") != 1) {
            return new JSONObject();
        }
        JSONObject receipt = request.optJSONObject("receipt");
        String marketPid = request.optString("market_pid");
        JSONObject product = gameProduct(request.optString("pid"), marketPid);
        if (receipt == null || product == null) {
            return fail(400, "no receipt or product");
        }
        if (receipt.has("purchase_data")) {
            JSONObject data = new JSONObject(receipt.getString("purchase_data"));
            if (!data.optString("productId").equals(marketPid) || !verifiedTokens.add(data.optString("purchaseToken"))) {
                return fail(409, "purchase not verified");
            }
        } else {
            JSONObject trade = lebiTrades.get(receipt.optString("tradeno"));
            if (trade == null || trade.optBoolean("given") || !trade.optString("billitemid").equals(marketPid)) {
                return fail(409, "Lebi trade not verified");
            }
            trade.put("given", true);
        }
        return new JSONObject().put("product", iapProduct(product, product.getDouble("price"), product.getString("currency")))
                .put("transaction_id", "T" + purchases.size()).put("consume", true);
    }

    /** A signed-in player's own requests: blacklist, provider connections, remote push consent. */
    private JSONObject player(String path, JSONObject player, JSONObject request) throws Exception {
        long id = player.getLong("player_id");
        switch (path) {
            case "/auth/blacklist":
                return new JSONObject().put("blacklist", blacklist.getOrDefault(id, new JSONArray()));
            case "/auth/connect":
                Long owner = accounts.get(account(request));
                if (owner != null && owner != id) {
                    return new JSONObject().put("conflict", new JSONObject().put("current", new JSONObject().put("player_id", id))
                            .put("other", new JSONObject().put("player_id", owner)));
                }
                accounts.put(account(request), id);
                player.getJSONObject("providers").put(request.optString("provider"), request.optString("provider_user_id"));
                return player;
            case "/auth/disconnect":
                Object userId = player.getJSONObject("providers").remove(request.optString("provider"));
                accounts.remove(request.optString("provider") + ":" + userId);
                return player;
            case "/push/remote/set":
                remotePush.put(id, request.optJSONObject("remote_push"));
                // fall through: the answer is the consent now kept
            default:
                return remotePush.getOrDefault(id, new JSONObject().put("isAgreeNotice", true).put("isAgreeNight", false));
        }
    }

    /** Device management for the signed-in player; a player without a HIVE account (a guest) has none. */
    private JSONObject device(String path, JSONObject player, JSONObject request) throws Exception {
        long id = player.getLong("player_id");
        JSONArray list = devices.computeIfAbsent(id, key -> new JSONArray());
        JSONObject answer = new JSONObject().put("phone_code", "82").put("phone_number", "10" + id)
                .put("devices", list).put("max_device_count", maxDevices);
        if (!player.has("uid")) {
            return answer.put("status", "guest");
        }
        switch (path) {
            case "/device/check":
                for (int i = 0; i < list.length(); i++) {
                    if (list.getJSONObject(i).getString("key").equals(request.optString("device_key"))) {
                        return answer.put("status", "registered").put("seq", list.getJSONObject(i).getString("seq"));
                    }
                }
                return answer.put("status", list.length() < maxDevices ? "unregistered" : "exceeded");
            case "/device/sms":
                long sent = smsCodes.values().stream().filter(sms -> sms.optLong("vid") == id).count();
                if (sent >= 5) {
                    return fail(3005, "too many codes");
                }
                lastSmsCode = String.format("%06d", new java.security.SecureRandom().nextInt(1_000_000));
                String signature = UUID.randomUUID().toString();
                smsCodes.put(signature, new JSONObject().put("vid", id).put("code", lastSmsCode).put("purpose", request.optString("purpose")));
                return new JSONObject().put("signature", signature);
            case "/device/sms/verify":
                JSONObject sms = smsCodes.get(request.optString("signature"));
                if (sms == null || sms.optLong("vid") != id || !sms.optString("code").equals(request.optString("code"))) {
                    return fail(3002, "wrong code");
                }
                sms.put("verified", true);
                return new JSONObject();
            case "/device/add":
                JSONObject verified = null;
                for (JSONObject code : smsCodes.values()) {
                    if (code.optLong("vid") == id && code.optBoolean("verified") && code.optString("code").equals(request.optString("code"))) {
                        verified = code;
                    }
                }
                if (verified == null || !verified.optString("purpose").equals("device/add")) {
                    return fail(3002, "code not verified");
                }
                if (list.length() >= maxDevices) {
                    return fail(3003, "too many devices");
                }
                verified.put("verified", false);
                addDevice(id, request.optString("device_key"), request.optString("model"));
                return new JSONObject().put("seq", "D" + deviceSeq);
            case "/device/remove":
                for (int i = 0; i < list.length(); i++) {
                    if (list.getJSONObject(i).getString("seq").equals(request.optString("seq"))) {
                        list.remove(i);
                        return answer;
                    }
                }
                return fail(404, "no such device");
            default:
                return answer;
        }
    }

    /** Pays a Lebi item from the account's balance. */
    private JSONObject lebiPurchase(JSONObject request) throws Exception {
        String uid = request.optString("uid");
        JSONObject item = null;
        for (JSONObject product : catalog(3)) {
            if (product.getString("market_pid").equals(request.optString("billitemid"))) {
                item = product;
            }
        }
        int balance = lebiBalances.getOrDefault(uid, 0);
        if (uid.isEmpty() || item == null) {
            return fail(400, "no Lebi account or item");
        }
        if (balance < item.getDouble("price")) {
            return fail(402, "Lebi balance too small");
        }
        lebiBalances.put(uid, balance - (int) Math.ceil(item.getDouble("price")));
        String tradeNo = "L" + (lebiTrades.size() + 1);
        JSONObject trade = new JSONObject().put("uid", uid).put("vid", request.optLong("vid")).put("tradeno", tradeNo)
                .put("billitemid", item.get("market_pid"));
        lebiTrades.put(tradeNo, new JSONObject(trade.toString()));
        return new JSONObject().put("purchase", trade);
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
            if (!players.containsKey(id)) {
                players.put(id, new JSONObject().put("player_id", id).put("providers", new JSONObject()).putOpt("invited_by", inviter));
                inviter = null;
            }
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
        if (!request.optString("provider").equals("GUEST")) {
            // a player with a provider account has a HIVE account (uid); a guest has none
            player.put("uid", "U" + id);
        }
        player.put("device_management", deviceManagement);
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
        // the server closes each connection after its answer, as the SDK's requests ask; said so, the
        // client keeps no connection for a next request
        exchange.getResponseHeaders().add("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
