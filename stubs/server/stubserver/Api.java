/*
 * Stand-in for the app's backend: the api.php handler, one case per action the app calls, each
 * answering in the shape server-api.md says the client parses.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Api {

    /** Map items within this distance of the point asked for in action 45 are returned. */
    private static final double NEAR_KM = 50;

    private final Store st;

    Api(Store store) {
        this.st = store;
    }

    /** Returns the reply body for the already decoded parameters; null for an unknown action. */
    synchronized String handle(Map<String, String> p) {
        switch (num(p, "action")) {
            case 1: { // adverts feed: page_id 0 (or the root 4) = all categories, newest first
                int page = num(p, "page_id");
                Set<Integer> pages = new LinkedHashSet<>();
                pages.add(page);
                for (JsonObject c : st.categoriesUnder(page)) pages.add(c.get("id").getAsInt());
                JsonArray out = new JsonArray();
                for (Store.Advert a : newestFirst(st.adverts.values()))
                    if (page == 0 || page == 4 || pages.contains(a.pageId)) out.add(Store.row(a.id, st.json(a)));
                return out.toString();
            }
            case 2:
                return idTitleRows(st.countries);
            case 3:
                return idTitleRows(st.cities(num(p, "id")));
            case 4: { // accept: item_id, chosen user_id, declined ids in not_accepted (e.g. [7,9])
                int item = num(p, "item_id"), chosen = num(p, "user_id");
                List<Integer> declined = ints(p.get("not_accepted"));
                JsonArray out = new JsonArray();
                for (Store.Request r : st.requests) {
                    if (r.itemId != item) continue;
                    if (r.userId == chosen) {
                        r.status = Store.ACCEPTED;
                        out.add(chosen);
                    } else if (declined.contains(r.userId) || r.status == Store.ACCEPTED) {
                        r.status = Store.DECLINED;
                    }
                }
                return out.toString();
            }
            case 5: {
                Store.Advert a = st.adverts.get(num(p, "id"));
                return a == null ? "{}" : st.json(a).toString();
            }
            case 6: {
                JsonArray out = new JsonArray();
                for (JsonObject c : st.categoriesUnder(num(p, "id"))) out.add(Store.row(c.get("id").getAsInt(), c));
                return out.toString();
            }
            case 7:
                return commentRows(st.comments, num(p, "id"), true);
            case 8: {
                Store.User u = st.users.get(num(p, "user_id"));
                JsonArray out = new JsonArray();
                if (u != null) out.add(Store.row(u.id, st.json(u)));
                return out.toString();
            }
            case 9:
            case 46:
                return String.valueOf(addComment(st.comments, num(p, "id"), num(p, "user_id"), str(p, "text")));
            case 10:
            case 48:
                return String.valueOf(addAdvert(p));
            case 11: { // register: bare new id, or a JSON string the client toasts
                JsonObject d = JsonParser.parseString(p.get("data")).getAsJsonObject();
                if (st.userByEmail(d.get("email").getAsString()) != null)
                    return quote("Такой email уже зарегистрирован");
                Store.User u = new Store.User();
                u.id = st.nextUser++;
                u.name = d.get("name").getAsString();
                u.email = d.get("email").getAsString().trim();
                u.password = d.get("password").getAsString();
                u.country = d.get("country").getAsInt();
                u.city = d.get("city").getAsInt();
                u.imei = opt(d, "imei_code");
                u.phone = opt(d, "phone");
                u.device = opt(d, "device_model");
                u.type = opt(d, "type");
                u.bin = opt(d, "bin");
                st.users.put(u.id, u);
                return String.valueOf(u.id);
            }
            case 12: // delete account: user_id
                return deleteUser(num(p, "user_id"));
            case 14: {
                Store.User u = st.userByEmail(str(p, "email"));
                if (u == null || !u.password.equals(str(p, "password"))) return "ERROR. User not found";
                return st.json(u).toString();
            }
            case 15: {
                JsonArray out = new JsonArray();
                out.add(st.countryName(num(p, "country_id")));
                out.add(st.cityName(num(p, "city_id")));
                return out.toString();
            }
            case 16: {
                int item = num(p, "item_id"), user = num(p, "user_id");
                if (st.adverts.get(item) == null) return quote("Заявка отсутствует");
                if (st.request(item, user) != null) return quote("Заявка уже подана");
                Store.Request r = new Store.Request();
                r.id = st.nextRequest++;
                r.itemId = item;
                r.userId = user;
                r.date = Store.now();
                st.requests.add(r);
                return quote("Заявка подана");
            }
            case 17: {
                Store.Request r = st.request(num(p, "item_id"), num(p, "user_id"));
                if (r == null) return quote("Заявка отсутствует");
                return quote(r.status == Store.ACCEPTED ? "Заявка принята"
                        : r.status == Store.DECLINED ? "Заявка отклонена" : "Заявка подана");
            }
            case 18: {
                st.pushTopics.put(num(p, "user_id"), new LinkedHashSet<>(ints(p.get("items_array"))));
                return quote("OK");
            }
            case 19: { // my applications, oldest first
                JsonArray out = new JsonArray();
                for (Store.Request r : st.requests)
                    if (r.userId == num(p, "user_id")) {
                        JsonObject o = new JsonObject();
                        o.addProperty("id", r.id);
                        o.addProperty("item_id", r.itemId);
                        o.addProperty("user_id", r.userId);
                        o.addProperty("status", r.status);
                        o.addProperty("date", r.date);
                        out.add(Store.row(r.id, o));
                    }
                return out.toString();
            }
            case 20:
                return quote(st.categoryName(num(p, "id")));
            case 22:
            case 29: { // POST base64 JPEG; 22 also becomes the user's avatar
                int user = num(p, "user_id");
                String name = (num(p, "action") == 22 ? "a" + user + "_" : "p") + st.nextPhoto++ + ".jpg";
                st.photos.put(name, Base64.getMimeDecoder().decode(p.get("image")));
                String url = st.uploadsUrl + name;
                if (num(p, "action") == 22 && st.users.containsKey(user)) st.users.get(user).avatar = url;
                return quote(url);
            }
            case 23: {
                JsonObject d = JsonParser.parseString(p.get("data")).getAsJsonObject();
                Store.User u = st.users.get(d.get("user_id").getAsInt());
                if (u == null) return quote("ERROR. User not found");
                Store.User owner = st.userByEmail(d.get("email").getAsString());
                if (owner != null && owner != u) return quote("Такой email уже зарегистрирован");
                u.name = d.get("name").getAsString();
                u.email = d.get("email").getAsString().trim();
                u.country = d.get("country").getAsInt();
                u.city = d.get("city").getAsInt();
                u.phone = opt(d, "phone");
                if (d.has("avatar")) u.avatar = opt(d, "avatar"); // the cabinet's "remove photo" sends ""
                return quote("OK");
            }
            case 24: {
                Store.Request r = st.request(num(p, "item_id"), num(p, "user_id"));
                if (r == null) return quote("Заявка отсутствует");
                st.requests.remove(r);
                return quote("Заявка удалена");
            }
            case 25: // reviews about a user, oldest first (the client reverses them)
                return commentRows(st.reviews, num(p, "user_id"), false);
            case 26: // id = user_id = the reviewed user, author_id = the writer
                return String.valueOf(addComment(st.reviews, num(p, "user_id"), num(p, "author_id"), str(p, "text")));
            case 27: {
                Store.Complaint c = new Store.Complaint();
                c.userId = num(p, "user_id");
                c.text = str(p, "text");
                c.date = Store.now();
                st.complaints.add(c);
                return String.valueOf(st.complaints.size());
            }
            case 28: { // applications on my adverts: one row per (advert, applicant), "2" = applicant
                // status 0 = new: not yet delivered to the owner (the drawer badge counts these, and
                // RequestUserAdapter keeps accept off for them); once delivered it reads 1 (waiting),
                // then 2 (accepted). Declined applications leave the owner's list.
                JsonArray out = new JsonArray();
                for (Store.Advert a : newestFirst(st.adverts.values()))
                    if (a.userId == num(p, "user_id"))
                        for (Store.Request r : st.requests)
                            if (r.itemId == a.id && r.status != Store.DECLINED) {
                                JsonObject o = st.json(a);
                                o.addProperty("status", r.seen ? r.status : 0);
                                o.addProperty("2", r.userId);
                                out.add(Store.row(r.id, o));
                                r.seen = true;
                            }
                return out.toString();
            }
            case 30: {
                JsonArray out = new JsonArray();
                for (Store.Advert a : newestFirst(st.adverts.values()))
                    if (a.userId == num(p, "user_id")) out.add(Store.row(a.id, st.json(a)));
                return out.toString();
            }
            case 31: {
                Store.User u = st.users.get(num(p, "user_id"));
                if (u == null || !u.password.equals(str(p, "old_password"))) return quote("Неверный пароль");
                u.password = str(p, "password");
                return quote("Пароль изменён");
            }
            case 32: { // my applications with their adverts, newest first; "15" = title image
                JsonArray out = new JsonArray();
                for (int i = st.requests.size() - 1; i >= 0; i--) {
                    Store.Request r = st.requests.get(i);
                    Store.Advert a = st.adverts.get(r.itemId);
                    if (r.userId != num(p, "user_id") || a == null) continue;
                    JsonObject o = st.json(a);
                    o.addProperty("status", r.status);
                    o.addProperty("item_id", a.id);
                    o.addProperty("15", a.photos.isEmpty() ? "" : a.photos.get(0));
                    out.add(Store.row(r.id, o));
                }
                return out.toString();
            }
            case 33: {
                JsonArray out = new JsonArray();
                for (int topic : st.pushTopics.getOrDefault(num(p, "user_id"), Collections.<Integer>emptySet())) {
                    JsonObject o = new JsonObject();
                    o.addProperty("item_id", topic);
                    out.add(Store.row(topic, o));
                }
                return out.toString();
            }
            case 34: {
                JsonArray out = new JsonArray();
                Store.Advert a = st.item(num(p, "item_id"));
                if (a != null)
                    for (int i = 0; i < a.photos.size(); i++) out.add(Store.row(i, new JsonPrimitive(a.photos.get(i))));
                return out.toString();
            }
            case 37: {
                Store.User u = st.users.get(num(p, "user_id"));
                if (u != null) u.token = "LOGOUT".equals(str(p, "token")) ? "" : str(p, "token");
                return quote("OK");
            }
            case 38: { // the accepted applicant of an advert, or []
                JsonArray out = new JsonArray();
                for (Store.Request r : st.requests)
                    if (r.itemId == num(p, "item_id") && r.status == Store.ACCEPTED) {
                        JsonObject o = new JsonObject();
                        o.addProperty("user_id", r.userId);
                        o.addProperty("item_id", r.itemId);
                        out.add(Store.row(r.id, o));
                    }
                return out.toString();
            }
            case 39: { // how many reviews author_id wrote about user_id
                int count = 0;
                for (Store.Comment c : st.reviews)
                    if (c.itemId == num(p, "user_id") && c.userId == num(p, "author_id")) count++;
                return String.valueOf(count);
            }
            case 41:
                return idTitleRows(st.regions(num(p, "id")));
            case 42: { // help on road
                Store.User u = st.users.get(num(p, "user_id"));
                Store.Advert a = new Store.Advert();
                a.id = st.nextItem++;
                a.userId = num(p, "user_id");
                a.title = str(p, "title");
                a.text = str(p, "text");
                a.price = digits(str(p, "price"));
                a.lat = dbl(p, "lat");
                a.lng = dbl(p, "lng");
                a.city = u == null ? 0 : u.city;
                a.country = u == null ? 0 : u.country;
                a.date = Store.now();
                st.mapItems.put(a.id, a);
                JsonArray out = new JsonArray();
                out.add(a.id);
                return out.toString();
            }
            case 43:
                return commentRows(st.comments, num(p, "item_id"), true);
            case 44: {
                Store.Advert a = st.mapItems.get(p.containsKey("id") ? num(p, "id") : num(p, "item_id"));
                return a == null ? "{\"views\":0}" : st.json(a).toString();
            }
            case 45: {
                double lat = dbl(p, "lat"), lng = dbl(p, "lng");
                JsonArray out = new JsonArray();
                for (Store.Advert a : newestFirst(st.mapItems.values()))
                    if (km(lat, lng, a.lat, a.lng) <= NEAR_KM) out.add(Store.row(a.id, st.json(a)));
                return out.toString();
            }
            case 47: { // bare number: the new view count
                Store.Advert a = st.mapItems.get(num(p, "id"));
                return String.valueOf(a == null ? 0 : ++a.views);
            }
            default:
                return null;
        }
    }

    private int addAdvert(Map<String, String> p) {
        Store.Advert a = new Store.Advert();
        a.id = st.nextItem++;
        a.pageId = num(p, "page_id");
        a.userId = num(p, "user_id");
        a.type = p.containsKey("type") ? num(p, "type") : 1;
        a.title = str(p, "title");
        a.text = str(p, "text");
        a.price = digits(str(p, "price"));
        a.obmen = str(p, "obmen");
        a.city = num(p, "city");
        a.country = num(p, "country");
        // items_array: the List.toString() of the URLs from action 29, e.g. "[http://h/a.jpg, http://h/b.jpg]"
        for (String url : str(p, "items_array").replaceAll("^\\s*\\[|\\]\\s*$", "").split(","))
            if (!url.trim().isEmpty()) a.photos.add(url.trim().replace("\"", ""));
        a.lat = dbl(p, "lat");
        a.lng = dbl(p, "lng");
        a.location = str(p, "location_name");
        a.date = Store.now();
        st.adverts.put(a.id, a);
        return a.id;
    }

    private int addComment(List<Store.Comment> list, int itemId, int userId, String text) {
        Store.Comment c = new Store.Comment();
        c.id = st.nextComment++;
        c.itemId = itemId;
        c.userId = userId;
        c.text = text;
        c.date = Store.now();
        c.time = System.currentTimeMillis() / 1000;
        list.add(c);
        return c.id;
    }

    /** Removes the user with their adverts, map items, applications, reviews about them and topics. */
    private String deleteUser(int userId) {
        JsonArray out = new JsonArray();
        if (st.users.remove(userId) == null) return out.toString();
        out.add(userId);
        Set<Integer> items = new LinkedHashSet<>();
        for (Map<Integer, Store.Advert> kind : Arrays.asList(st.adverts, st.mapItems))
            for (Store.Advert a : kind.values())
                if (a.userId == userId) {
                    items.add(a.id);
                    for (String url : a.photos) st.photos.remove(url.substring(url.lastIndexOf('/') + 1));
                }
        st.adverts.keySet().removeAll(items);
        st.mapItems.keySet().removeAll(items);
        st.requests.removeIf(r -> r.userId == userId || items.contains(r.itemId));
        st.comments.removeIf(c -> items.contains(c.itemId));
        st.reviews.removeIf(c -> c.itemId == userId);
        st.photos.keySet().removeIf(name -> name.startsWith("a" + userId + "_"));
        st.pushTopics.remove(userId);
        return out.toString();
    }

    private String commentRows(List<Store.Comment> list, int itemId, boolean newestFirst) {
        JsonArray out = new JsonArray();
        for (int i = 0; i < list.size(); i++) {
            Store.Comment c = list.get(newestFirst ? list.size() - 1 - i : i);
            if (c.itemId == itemId) out.add(Store.row(c.id, st.json(c)));
        }
        return out.toString();
    }

    private static String idTitleRows(JsonArray list) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", e.getAsJsonObject().get("id").getAsInt());
            o.addProperty("title", e.getAsJsonObject().get("title").getAsString());
            out.add(Store.row(o.get("id").getAsInt(), o));
        }
        return out.toString();
    }

    private static List<Store.Advert> newestFirst(Iterable<Store.Advert> all) {
        List<Store.Advert> list = new ArrayList<>();
        for (Store.Advert a : all) list.add(0, a);
        return list;
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    /** Ints found in a JSON int array or a List.toString(), e.g. "[3,7,4]", "[7, 9]", "[\"7\"]". */
    private static List<Integer> ints(String s) {
        List<Integer> out = new ArrayList<>();
        Matcher m = Pattern.compile("\\d+").matcher(s == null ? "" : s);
        while (m.find()) out.add(Integer.parseInt(m.group()));
        return out;
    }

    /** The leading number of a price: "5000", "5000.0" and "5000 тг" all give 5000. */
    private static long digits(String s) {
        Matcher m = Pattern.compile("\\d+").matcher(s);
        return m.find() ? Long.parseLong(m.group()) : 0;
    }

    private static String quote(String s) {
        return new JsonPrimitive(s).toString();
    }

    private static String opt(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String str(Map<String, String> p, String key) {
        return p.containsKey(key) ? p.get(key) : "";
    }

    private static int num(Map<String, String> p, String key) {
        String v = str(p, key).trim();
        return v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    private static double dbl(Map<String, String> p, String key) {
        String v = str(p, key).trim();
        return v.isEmpty() ? 0 : Double.parseDouble(v);
    }
}
