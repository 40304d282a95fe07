// Stand-in for the discounts server: answers the app's requests (ApiWork.getUrl2) from its own data file, stubserver/data.json.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class StubServer {

    private static final int PAGE_SIZE = 30;

    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);
    private final JSONObject data;
    private final Map<String, List<JSONObject>> received = new HashMap<>();

    private StubServer() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad stubserver/data.json", e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/discounts/api2.php", this::handleApi);
        server.createContext("/img/", this::handleImage);
        server.setExecutor(pool);
    }

    /** Starts a server with a fresh copy of the data and points the discounts.api property at it. */
    public static StubServer start() throws IOException {
        StubServer stub = new StubServer();
        stub.server.start();
        System.setProperty("discounts.api", stub.api());
        System.setProperty("discounts.events", stub.api() + "?api=events");
        return stub;
    }

    public String api() {
        return base() + "/discounts/api2.php";
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public JSONObject data() {
        return data;
    }

    public List<JSONObject> received(String request) {
        synchronized (received) {
            return new ArrayList<>(received.getOrDefault(request, Collections.emptyList()));
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---- HTTP ----

    private void handleApi(HttpExchange ex) throws IOException {
        try {
            String request = "";
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("api=")) request = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
            }
            if (request.startsWith("/")) request = request.substring(1);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = body.isBlank() ? new JSONObject() : new JSONObject(body);
            synchronized (received) {
                received.computeIfAbsent(request, k -> new ArrayList<>()).add(in);
            }
            Object reply;
            synchronized (data) {
                reply = answer(request, ex.getRequestMethod(), in);
            }
            if (reply == null) send(ex, 404, "text/plain", ("unknown request " + request).getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handleImage(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/img/".length());
        InputStream in = name.matches("[A-Za-z0-9_.-]+\\.png")
                ? StubServer.class.getResourceAsStream("/stubserver/img/" + name) : null;
        if (in == null) {
            send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try (in) {
            send(ex, 200, "image/png", in.readAllBytes());
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- requests ----

    private Object answer(String request, String method, JSONObject in) throws JSONException {
        switch (request) {
            case "token":
            case "shopRequest":
            case "events":
                return result(true);
            case "countries": return countries();
            case "shops": return shops(in);
            case "regions": return regions(in);
            case "categories": return categories(in);
            case "news": return news(in);
            case "actions": return actions(in);
            case "isset": return isset(in);
            case "addRating": return addRating(in);
            case "reviews": return "PUT".equals(method) ? addReview(in) : reviews(in);
            case "reviewsUpdate": return voteReview(in);
            case "delReviews": return deleteReview(in);
            case "coordinates": return coordinates(in);
            case "internet": return internet(in);
            default: return null;
        }
    }

    private JSONArray countries() throws JSONException {
        Set<String> withShops = new HashSet<>();
        for (JSONObject s : rows("shops")) withShops.add(s.getString("country"));
        JSONArray out = new JSONArray();
        for (JSONObject c : rows("countries")) {
            if (withShops.contains(c.getString("code"))) out.put(pick(c, "code", "name"));
        }
        return out;
    }

    private JSONArray shops(JSONObject in) throws JSONException {
        String country = in.optString("country");
        Set<Integer> groups = new HashSet<>();
        JSONArray out = new JSONArray();
        for (JSONObject s : rows("shops")) {
            int group = s.getInt("group_id");
            if (s.getString("country").equals(country) && (group == 0 || groups.add(group))) out.put(shop(s));
        }
        return out;
    }

    private JSONArray regions(JSONObject in) throws JSONException {
        int group = in.optInt("group_id");
        JSONArray out = new JSONArray();
        for (JSONObject s : rows("shops")) {
            if (s.getInt("group_id") == group) out.put(shop(s));
        }
        return out;
    }

    private JSONObject shop(JSONObject s) throws JSONException {
        int id = s.getInt("id");
        JSONObject out = pick(s, "id", "name", "logo", "country", "currency", "rating", "isMap", "group_id");
        int discounts = 0;
        Set<Integer> categories = new TreeSet<>();
        for (JSONObject d : rows("discounts")) {
            if (d.getInt("shop") == id) {
                discounts++;
                categories.add(d.getInt("category"));
            }
        }
        int reviews = 0;
        for (JSONObject r : rows("reviews")) if (r.getInt("shopID") == id) reviews++;
        out.put("discounts", discounts);
        out.put("categories", categories.stream().map(String::valueOf).collect(Collectors.joining(",")));
        out.put("reviews", reviews);
        return out;
    }

    private JSONArray categories(JSONObject in) throws JSONException {
        Set<Integer> shops = shopIds(in.optString("country"));
        Map<Integer, Integer> counts = new HashMap<>();
        for (JSONObject d : rows("discounts")) {
            if (shops.contains(d.getInt("shop"))) counts.merge(d.getInt("category"), 1, Integer::sum);
        }
        Map<Integer, JSONObject> byId = new HashMap<>();
        for (JSONObject c : rows("categories")) byId.put(c.getInt("id"), c);
        Set<Integer> used = new HashSet<>();
        for (Integer id : counts.keySet()) {
            JSONObject c = byId.get(id);
            while (c != null && used.add(c.getInt("id"))) c = byId.get(c.getInt("parentID"));
        }
        JSONArray out = new JSONArray();
        for (JSONObject c : rows("categories")) {
            int id = c.getInt("id");
            if (used.contains(id)) out.put(pick(c, "id", "name", "parentID").put("discounts", counts.getOrDefault(id, 0)));
        }
        return out;
    }

    private JSONArray news(JSONObject in) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject n : rows("news")) if (n.getString("country").equals(in.optString("country"))) list.add(n);
        list.sort(Comparator.comparingLong((JSONObject n) -> n.optLong("dateLong")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject n : list) out.put(pick(n, "id", "title", "type", "shop", "date", "dateLong", "image"));
        return out;
    }

    private JSONArray actions(JSONObject q) throws JSONException {
        Set<Integer> shops = shopIds(q.optString("country"));
        if (q.has("shop")) shops.retainAll(Set.of(q.optInt("shop")));
        else if (q.has("shops")) shops.retainAll(ids(q.optString("shops")));
        Set<Integer> categories = q.has("categories") ? ids(q.optString("categories")) : null;
        double min = number(q.opt("price_min"), Double.NEGATIVE_INFINITY);
        double max = number(q.opt("price_max"), Double.POSITIVE_INFINITY);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject d : rows("discounts")) {
            int category = d.getInt("category");
            double price = d.optDouble("price", 0);
            if (!shops.contains(d.getInt("shop"))
                    || categories != null && !categories.contains(category)
                    || q.has("category") && category != q.optInt("category")
                    || q.optInt("only_new") == 1 && d.getInt("new") != 1
                    || price < min || price > max
                    || !hasWords(d.getString("title"), q.optString("search"))
                    || q.has("id") && d.getInt("id") != q.optInt("id")) continue;
            list.add(d);
        }
        int order = q.optInt("order", 7);
        Comparator<JSONObject> by;
        switch (order / 2) {
            case 0: by = Comparator.comparingDouble(d -> d.optDouble("price", 0)); break;
            case 1: by = Comparator.comparing(d -> d.optString("title").toLowerCase()); break;
            case 2: by = Comparator.comparingDouble(d -> number(d.optString("percent").replace("%", ""), 0)); break;
            default: by = Comparator.comparingInt(d -> d.optInt("id"));
        }
        list.sort(order % 2 == 1 ? by.reversed() : by);
        int from = Math.max(0, q.optInt("page")) * PAGE_SIZE;
        JSONArray out = new JSONArray();
        for (int i = from; i < Math.min(list.size(), from + PAGE_SIZE); i++) {
            JSONObject d = list.get(i);
            JSONObject item = pick(d, "id", "title", "price", "picture", "link", "shop", "category",
                    "old_price", "new", "type", "percent", "views");
            List<String> pictures = new ArrayList<>();
            for (String name : d.optString("pictures").split("\\|\\|")) if (!name.isEmpty()) pictures.add(image(name));
            out.put(item.put("pictures", String.join("||", pictures)));
        }
        return out;
    }

    private JSONArray isset(JSONObject in) throws JSONException {
        Set<Integer> existing = new HashSet<>();
        for (JSONObject d : rows("discounts")) existing.add(d.getInt("id"));
        JSONArray out = new JSONArray();
        for (int id : ids(in.optString("ids"))) if (existing.contains(id)) out.put(id);
        return out;
    }

    private JSONObject addRating(JSONObject in) throws JSONException {
        JSONObject d = find("discounts", "id", in.optInt("actionID"));
        if (d != null) d.put("views", d.optInt("views") + 1);
        return result(d != null);
    }

    private JSONArray reviews(JSONObject in) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : rows("reviews")) if (r.getInt("shopID") == in.optInt("shopID")) list.add(r);
        list.sort(Comparator.comparingLong((JSONObject r) -> r.optLong("timestamp"))
                .thenComparingInt(r -> r.optInt("id")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject r : list) out.put(pick(r, "id", "nick", "reviews", "timestamp", "positive", "negative", "type"));
        return out;
    }

    private JSONObject addReview(JSONObject in) throws JSONException {
        int id = 1;
        for (JSONObject r : rows("reviews")) id = Math.max(id, r.getInt("id") + 1);
        String token = UUID.randomUUID().toString();
        data.getJSONArray("reviews").put(new JSONObject()
                .put("id", id).put("shopID", in.optInt("shopID")).put("nick", in.optString("nick"))
                .put("reviews", in.optString("reviews")).put("timestamp", System.currentTimeMillis() / 1000)
                .put("positive", 0).put("negative", 0).put("type", in.optInt("type")).put("token", token));
        return new JSONObject().put("token", token).put("id", id);
    }

    private JSONObject voteReview(JSONObject in) throws JSONException {
        JSONObject r = find("reviews", "id", in.optInt("id"));
        if (r == null) return result(false);
        int rating = in.optInt("rating");
        int positive = rating == 1 || rating == 2 ? 1 : rating == -2 ? -1 : 0;
        int negative = rating == -1 || rating == -2 ? 1 : rating == 2 ? -1 : 0;
        r.put("positive", r.getInt("positive") + positive);
        r.put("negative", r.getInt("negative") + negative);
        return result(true);
    }

    private JSONObject deleteReview(JSONObject in) throws JSONException {
        JSONArray reviews = data.getJSONArray("reviews");
        for (int i = 0; i < reviews.length(); i++) {
            if (reviews.getJSONObject(i).optString("token").equals(in.optString("token"))) {
                reviews.remove(i);
                return result(true);
            }
        }
        return result(false);
    }

    private JSONArray coordinates(JSONObject in) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject s : rows("stores")) {
            if (s.getInt("shopID") == in.optInt("shopID")) out.put(pick(s, "lat", "long", "address"));
        }
        return out;
    }

    private JSONArray internet(JSONObject in) throws JSONException {
        double min = number(in.opt("price_min"), 0);
        double max = number(in.opt("price_max"), 0);
        JSONArray out = new JSONArray();
        for (JSONObject o : rows("offers")) {
            double sale = o.optDouble("priceSale", 0);
            double price = sale > 0 ? sale : o.optDouble("price", 0);
            if (!hasWords(o.getString("description"), in.optString("keywords"))
                    || min > 0 && price < min || max > 0 && price > max) continue;
            out.put(pick(o, "merchant", "logo", "description", "category", "price", "priceSale",
                    "percentOff", "link", "coupon_code"));
        }
        return out;
    }

    // ---- helpers ----

    private List<JSONObject> rows(String table) throws JSONException {
        JSONArray array = data.getJSONArray(table);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private JSONObject find(String table, String key, int value) throws JSONException {
        for (JSONObject row : rows(table)) if (row.optInt(key) == value) return row;
        return null;
    }

    private Set<Integer> shopIds(String country) throws JSONException {
        Set<Integer> ids = new HashSet<>();
        for (JSONObject s : rows("shops")) if (s.getString("country").equals(country)) ids.add(s.getInt("id"));
        return ids;
    }

    /** Copies the named fields; image fields (logo, picture, image) become full URLs. */
    private JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : keys) {
            Object value = from.opt(key);
            if (value == null) continue;
            boolean isImage = key.equals("logo") || key.equals("picture") || key.equals("image");
            out.put(key, isImage && !value.toString().isEmpty() ? image(value.toString()) : value);
        }
        return out;
    }

    private String image(String name) {
        return base() + "/img/" + name;
    }

    private static JSONObject result(boolean ok) throws JSONException {
        return new JSONObject().put("result", ok ? "ok" : "error");
    }

    /** "3,7,12" as ids in their order; blanks and non-numbers are skipped, so "" gives none. */
    private static Set<Integer> ids(String list) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (String part : list.split(",")) {
            try {
                ids.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                // skipped
            }
        }
        return ids;
    }

    /** A number given as a number or as text; absent or not a number gives def. */
    private static double number(Object value, double def) {
        try {
            return value == null ? def : Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** True when every whitespace-separated word of words occurs in text, ignoring case. */
    private static boolean hasWords(String text, String words) {
        String lower = text.toLowerCase();
        for (String word : words.trim().toLowerCase().split("\\s+")) {
            if (!word.isEmpty() && !lower.contains(word)) return false;
        }
        return true;
    }
}
