/*
 * Stand-in for the app's backend: everything the backend keeps, in memory, plus the reference data
 * (countries, regions, cities, categories) read from stubs/server/seed.json at start.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

    /** Status of an application ("заявка"): 1 waiting (hourglass in action 32), 2 accepted, 3 declined. */
    static final int PENDING = 1, ACCEPTED = 2, DECLINED = 3;

    static final class User {
        int id, country, city, rating, voted;
        String name, email, password, imei = "", phone = "", device = "", avatar = "", bin = "", type = "", token = "";
    }

    /** An advert (type 1 ordinary, 2 barter, 3 group item) or a map ("help on road") item. */
    static final class Advert {
        int id, userId, pageId, type = 1, city, country, views;
        long price;
        String title = "", text = "", obmen = "", location = "", date;
        double lat, lng;
        List<String> photos = new ArrayList<>();
    }

    /** A comment on an advert or map item (itemId), or a review about a user (itemId = that user). */
    static final class Comment {
        int id, itemId, userId;
        String text, date;
        long time;
    }

    static final class Request {
        int id, itemId, userId, status = PENDING;
        String date;
        /** Whether action 28 has already delivered this application to the advert's owner. */
        boolean seen;
    }

    static final class Complaint {
        int userId;
        String text, date;
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Advert> adverts = new LinkedHashMap<>();
    /** Map items share the id sequence of adverts, so comments (7/9 and 43/46) can key on one id. */
    final Map<Integer, Advert> mapItems = new LinkedHashMap<>();
    final Map<String, byte[]> photos = new HashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Comment> reviews = new ArrayList<>();
    final List<Request> requests = new ArrayList<>();
    final List<Complaint> complaints = new ArrayList<>();
    final Map<Integer, Set<Integer>> pushTopics = new HashMap<>();
    int nextUser = 1, nextItem = 1, nextComment = 1, nextRequest = 1, nextPhoto = 1;

    final JsonArray countries;
    final JsonArray categories;
    final String uploadsUrl;

    Store(String seedPath, String uploadsUrl) {
        try {
            JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            countries = seed.getAsJsonArray("countries");
            categories = seed.getAsJsonArray("categories");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.uploadsUrl = uploadsUrl;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---- reference data

    JsonArray regions(int countryId) {
        JsonObject c = byId(countries, countryId);
        return c == null ? new JsonArray() : c.getAsJsonArray("regions");
    }

    JsonArray cities(int regionId) {
        for (JsonElement c : countries) {
            JsonObject r = byId(c.getAsJsonObject().getAsJsonArray("regions"), regionId);
            if (r != null) return r.getAsJsonArray("cities");
        }
        return new JsonArray();
    }

    String countryName(int id) {
        JsonObject c = byId(countries, id);
        return c == null ? "" : c.get("title").getAsString();
    }

    String cityName(int id) {
        for (JsonElement c : countries)
            for (JsonElement r : c.getAsJsonObject().getAsJsonArray("regions")) {
                JsonObject city = byId(r.getAsJsonObject().getAsJsonArray("cities"), id);
                if (city != null) return city.get("title").getAsString();
            }
        return "";
    }

    String categoryName(int id) {
        JsonObject c = byId(categories, id);
        return c == null ? "" : c.get("title").getAsString();
    }

    /** The categories below root, at any depth (the root itself left out), in seed order. */
    List<JsonObject> categoriesUnder(int root) {
        Set<Integer> ids = new LinkedHashSet<>();
        ids.add(root);
        List<JsonObject> out = new ArrayList<>();
        for (boolean grew = true; grew; ) {
            grew = false;
            for (JsonElement e : categories) {
                JsonObject c = e.getAsJsonObject();
                if (ids.contains(c.get("parent_id").getAsInt()) && ids.add(c.get("id").getAsInt())) {
                    out.add(c);
                    grew = true;
                }
            }
        }
        return out;
    }

    private static JsonObject byId(JsonArray list, int id) {
        for (JsonElement e : list)
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    // ---- lookups

    Advert item(int id) {
        Advert a = adverts.get(id);
        return a != null ? a : mapItems.get(id);
    }

    User userByEmail(String email) {
        for (User u : users.values())
            if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    Request request(int itemId, int userId) {
        for (Request r : requests)
            if (r.itemId == itemId && r.userId == userId) return r;
        return null;
    }

    // ---- JSON shapes the client parses (server-api.md §2)

    JsonObject json(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("name", u.name);
        o.addProperty("email", u.email);
        o.addProperty("country", u.country);
        o.addProperty("city", u.city);
        o.addProperty("imei_code", u.imei);
        o.addProperty("phone", u.phone);
        o.addProperty("device_model", u.device);
        o.addProperty("rating", u.rating);
        o.addProperty("avatar", u.avatar);
        o.addProperty("voted", u.voted);
        o.addProperty("bin", u.bin);
        o.addProperty("type", u.type);
        o.addProperty("city_name", cityName(u.city));
        o.addProperty("country_name", countryName(u.country));
        return o;
    }

    JsonObject json(Advert a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("title", a.title);
        o.addProperty("description", a.text);
        o.addProperty("price", a.price);
        o.addProperty("type", a.type);
        o.addProperty("obmen", a.obmen);
        o.addProperty("date", a.date);
        o.addProperty("user_id", a.userId);
        o.addProperty("page_id", a.pageId);
        o.addProperty("status", 0);
        o.addProperty("lat", a.lat);
        o.addProperty("lng", a.lng);
        o.addProperty("location", a.location);
        o.addProperty("views", a.views);
        return o;
    }

    /** user_id and author_id both name the writer; date as in adverts, time in unix seconds. */
    JsonObject json(Comment c) {
        User author = users.get(c.userId);
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("item_id", c.itemId);
        o.addProperty("user_id", c.userId);
        o.addProperty("author_id", c.userId);
        o.addProperty("text", c.text);
        o.addProperty("date", c.date);
        o.addProperty("time", c.time);
        o.addProperty("name", author == null ? "" : author.name);
        o.addProperty("avatar", author == null ? "" : author.avatar);
        return o;
    }

    static JsonArray row(int key, JsonElement payload) {
        JsonArray r = new JsonArray();
        r.add(key);
        r.add(payload);
        return r;
    }
}
