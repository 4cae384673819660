/*
 * The data of the stand-ins for the provider's servers (stubs/data/coolip.json): accounts with
 * their passwords and products, and what the servers know of who is connected.
 */
package com.beldanix.coolip.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubData {
    /** The stand-ins' own host: the API hands it out as the server to connect to. */
    public static final String HOST = "127.0.0.1";
    public static final String[] TYPES = {"static", "premium", "dynamic", "dynamic_premium"};

    static JsonObject data;
    /** radacctid -> the session the data says is still logged in. */
    static final Map<Long, JsonObject> loggedIn = new HashMap<>();

    public static Path stubsDir() {
        return Path.of(System.getProperty("coolip.stubs", "stubs")).toAbsolutePath();
    }

    public static synchronized void reset() {
        try {
            data = JsonParser.parseString(Files.readString(stubsDir().resolve("data/coolip.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        loggedIn.clear();
        for (JsonElement a : data.getAsJsonArray("accounts"))
            for (String type : TYPES)
                for (JsonElement p : a.getAsJsonObject().getAsJsonArray(type)) {
                    JsonObject product = p.getAsJsonObject();
                    if (product.has("logged_in")) {
                        JsonObject session = product.getAsJsonObject("logged_in").deepCopy();
                        session.addProperty("username", connectId(a.getAsJsonObject(), type, product));
                        loggedIn.put(session.get("radacctid").getAsLong(), session);
                    }
                }
    }

    static synchronized JsonObject data() {
        if (data == null)
            reset();
        return data;
    }

    static JsonObject account(String id) {
        for (JsonElement a : data().getAsJsonArray("accounts"))
            if (a.getAsJsonObject().get("id").getAsString().equals(id))
                return a.getAsJsonObject();
        return null;
    }

    /** The account a connect id (parent id, parent@id_num or a product's userid, with a suffix) belongs to. */
    static JsonObject accountOf(String connectId) {
        String base = connectId.split("@")[0];
        for (JsonElement a : data().getAsJsonArray("accounts")) {
            JsonObject account = a.getAsJsonObject();
            if (account.get("id").getAsString().equals(base))
                return account;
            for (String type : TYPES)
                for (JsonElement p : account.getAsJsonArray(type))
                    if (p.getAsJsonObject().has("userid") && p.getAsJsonObject().get("userid").getAsString().equals(base))
                        return account;
        }
        return null;
    }

    /** The id a product is connected with, as the app builds it (without suffix). */
    static String connectId(JsonObject account, String type, JsonObject product) {
        if (type.equals("static"))
            return account.get("id").getAsString() + "@" + product.get("id_num").getAsInt();
        return product.get("userid").getAsString();
    }

    static List<JsonObject> products(JsonObject account, String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement p : account.getAsJsonArray(type))
            out.add(p.getAsJsonObject());
        return out;
    }

    static int remainDays(JsonObject product) {
        LocalDate end = LocalDate.parse(product.get("end_date").getAsString().substring(0, 10));
        return (int) Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), end));
    }
}
