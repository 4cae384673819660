/*
 * Stand-in for the provider's REST API (CoolipRestClientInterface), an HTTP server on 127.0.0.1
 * over stubs/data/coolip.json: password check, random access and refresh tokens that expire,
 * bearer check (401 unknown or expired, 403 revoked), 401 for a refresh token it does not hold,
 * my-info from the account's products, available_chk from who is connected, kill_loggedin and
 * logout. Only the endpoints the app calls.
 */
package com.beldanix.coolip.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class RestApiStub {
    public static long accessTokenLifetimeMs = 10 * 60 * 1000;

    private static HttpServer server;
    private static final SecureRandom random = new SecureRandom();
    /** token -> {account, expires, revoked} */
    private static final Map<String, Token> accessTokens = new HashMap<>();
    private static final Map<String, Token> refreshTokens = new HashMap<>();

    static class Token {
        final String account;
        long expires;
        boolean revoked;

        Token(String account, long expires) {
            this.account = account;
            this.expires = expires;
        }
    }

    /** Starts the server once; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(StubData.HOST, 0), 0);
            server.createContext("/", RestApiStub::handle);
            server.start();
        }
        return "http://" + StubData.HOST + ":" + server.getAddress().getPort() + "/";
    }

    public static synchronized void reset() {
        accessTokens.clear();
        refreshTokens.clear();
        accessTokenLifetimeMs = 10 * 60 * 1000;
    }

    /** Lets every access token run out, as time would. */
    public static synchronized void expireAccessTokens() {
        for (Token t : accessTokens.values())
            t.expires = 0;
    }

    /** Revokes every token, access and refresh, as the provider does on a forced logout. */
    public static synchronized void revokeAllTokens() {
        for (Token t : accessTokens.values())
            t.revoked = true;
        for (Token t : refreshTokens.values())
            t.revoked = true;
    }

    private static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JsonObject body;
        synchronized (RestApiStub.class) {
            Map<String, String> params = params(ex);
            String path = ex.getRequestURI().getPath();
            String account = null;
            if (!path.equals("/api/v1/login") && !path.equals("/api/v1/init") && !path.equals("/api/v1/refresh")) {
                Token t = bearer(ex);
                if (t == null || t.expires < System.currentTimeMillis())
                    code = 401;
                else if (t.revoked)
                    code = 403;
                else
                    account = t.account;
            }
            if (code != 200) {
                body = new JsonObject();
                body.addProperty("result", code == 401 ? "UNAUTHORIZED" : "FORBIDDEN");
            } else {
                switch (path) {
                    case "/api/v1/login":
                        body = login(params);
                        break;
                    case "/api/v1/refresh":
                        body = refresh(params);
                        if (body == null) {
                            code = 401;
                            body = new JsonObject();
                            body.addProperty("result", "INVALID_REFRESH_TOKEN");
                        }
                        break;
                    case "/api/v1/init":
                        body = init();
                        break;
                    case "/api/v1/get_myinfo":
                        body = myInfo(account);
                        break;
                    case "/api/v1/available_chk":
                        body = availableChk(params.getOrDefault("myip_id", ""));
                        break;
                    case "/api/v1/kill_loggedin":
                        body = new JsonObject();
                        long radacctid = Long.parseLong(params.getOrDefault("radacctid", "0"));
                        boolean killed = StubData.loggedIn.remove(radacctid) != null || ManagerStub.kill(radacctid);
                        body.addProperty("result", killed ? "SUCCESS" : "FAIL");
                        break;
                    case "/api/v1/logout":
                        bearer(ex).revoked = true;
                        for (Token t : refreshTokens.values())
                            if (t.account.equals(account))
                                t.revoked = true;
                        body = null;
                        break;
                    default:
                        code = 404;
                        body = new JsonObject();
                }
            }
        }
        byte[] out = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + form).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static Token bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer "))
            return null;
        return accessTokens.get(auth.substring("Bearer ".length()));
    }

    private static String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static JsonObject login(Map<String, String> params) {
        JsonObject body = new JsonObject();
        JsonObject account = StubData.account(params.getOrDefault("myip_id", ""));
        if (account == null || !account.get("password").getAsString().equals(params.get("password"))) {
            body.addProperty("result", "FAIL");
            return body;
        }
        String id = account.get("id").getAsString();
        String access = newToken(), refresh = newToken();
        accessTokens.put(access, new Token(id, System.currentTimeMillis() + accessTokenLifetimeMs));
        refreshTokens.put(refresh, new Token(id, Long.MAX_VALUE));
        body.addProperty("result", "OK");
        body.addProperty("access_token", access);
        body.addProperty("refresh_token", refresh);
        body.addProperty("myip_id", id);
        return body;
    }

    private static JsonObject refresh(Map<String, String> params) {
        Token t = refreshTokens.get(params.getOrDefault("refresh_token", ""));
        if (t == null || t.revoked)
            return null;
        String access = newToken();
        accessTokens.put(access, new Token(t.account, System.currentTimeMillis() + accessTokenLifetimeMs));
        JsonObject body = new JsonObject();
        body.addProperty("access_token", access);
        return body;
    }

    private static JsonObject init() {
        JsonObject body = new JsonObject();
        body.add("product_info", StubData.data().getAsJsonObject("products").deepCopy());
        JsonArray servers = new JsonArray();
        servers.add(StubData.HOST);
        body.add("static_server_list", servers);
        body.add("premium_server_list", servers.deepCopy());
        return body;
    }

    private static JsonObject myInfo(String accountId) {
        JsonObject account = StubData.account(accountId);
        JsonObject services = new JsonObject();
        for (String type : StubData.TYPES) {
            JsonArray list = new JsonArray();
            for (JsonObject p : StubData.products(account, type)) {
                JsonObject item = new JsonObject();
                for (String key : new String[]{"id_num", "userid", "ip", "dynamic_product_key", "begin_date", "end_date"})
                    if (p.has(key))
                        item.add(key, p.get(key));
                item.addProperty("connected", loggedInSession(StubData.connectId(account, type, p)) != null);
                list.add(item);
            }
            services.add(type, list);
        }
        JsonObject info = new JsonObject();
        info.add("vpn_service_info", services);
        info.add("sub_id_list", account.getAsJsonArray("sub_ids").deepCopy());
        JsonObject body = new JsonObject();
        body.add("info", info);
        return body;
    }

    /** The session of a connect id: one the data says is logged in, or a live manager session. */
    private static JsonObject loggedInSession(String connectId) {
        for (JsonObject s : StubData.loggedIn.values())
            if (s.get("username").getAsString().equals(connectId))
                return s;
        return ManagerStub.sessionOf(connectId);
    }

    private static JsonObject availableChk(String connectId) {
        JsonObject body = new JsonObject();
        JsonObject session = loggedInSession(connectId);
        if (session == null) {
            body.addProperty("result", "OK");
            body.addProperty("goodserver", StubData.HOST);
            return body;
        }
        body.addProperty("result", "ALEADY_LOGGED_IN");
        for (String key : new String[]{"radacctid", "server_ip", "tunnel_ip", "username"})
            body.add(key, session.get(key));
        return body;
    }
}
