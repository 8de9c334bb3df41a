// The replacement server (shared/server.md): the app's API and stand-ins for Google's geocoding and
// directions services, on 127.0.0.1 port 80, with its state in memory while it runs.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class StubServer {
    static final String BASE = "http://saler.example/";
    static final String DIR = System.getProperty("stubs.dir", "stubs");
    private static HttpServer http;

    private static final Map<String, JsonObject> accounts = new HashMap<>(); // key -> account
    private static final Map<String, JsonObject> sales = new LinkedHashMap<>(); // sale_id -> sale
    private static final Map<String, Set<String>> likes = new HashMap<>(), dislikes = new HashMap<>();
    private static final Map<String, List<JsonObject>> comments = new HashMap<>();
    private static final Map<String, byte[]> uploads = new HashMap<>();
    private static final Map<String, String> uploadTypes = new HashMap<>();
    private static int nextSaleId = 1;

    public static void main(String[] args) throws Exception {
        if (!start())
            System.out.println("A server already answers on port 80.");
        else
            System.out.println("Replacement server on http://127.0.0.1:80/");
    }

    /** Starts the server once; false when the port is taken (another server already answers). */
    public static synchronized boolean start() throws IOException {
        if (http != null)
            return true;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        } catch (java.net.BindException e) {
            return false;
        }
        http.createContext("/", StubServer::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        return true;
    }

    static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, JsonElement json) {
            this(status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            synchronized (StubServer.class) {
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), query(ex.getRequestURI().getRawQuery()),
                        ex.getRequestHeaders().getFirst("Content-Type"), body);
            }
        } catch (Exception e) {
            reply = error(400, String.valueOf(e.getMessage()));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    static Reply route(String method, String rawPath, Map<String, String> q, String contentType, byte[] body) throws IOException {
        List<String> p = new ArrayList<>();
        for (String s : rawPath.split("/"))
            if (!s.isEmpty())
                p.add(URLDecoder.decode(s, "UTF-8"));
        String head = p.isEmpty() ? "" : p.get(0).toLowerCase(Locale.ROOT);
        String second = p.size() > 1 ? p.get(1).toLowerCase(Locale.ROOT) : "";
        boolean post = method.equals("POST");

        // Google's geocoding and directions services refuse requests that carry no API key; here
        // any key parameter is ignored for maps calls, and only the path's third segment picks the
        // service.
        if (head.equals("maps") && p.size() == 4 && p.get(2).equals("geocode"))
            return Geo.geocode(q.get("latlng"));
        if (head.equals("maps") && p.size() == 4 && p.get(2).equals("directions"))
            return Geo.directions(q.get("origin"), q.get("destination"));
        if (head.equals("uploads") && !post) {
            byte[] bytes = uploads.get(rawPath.substring(1));
            return bytes == null ? error(404, "no such file") : new Reply(200, bytes, uploadTypes.get(rawPath.substring(1)));
        }
        if (head.equals("user") && second.equals("license") && !post) {
            JsonObject o = new JsonObject();
            o.addProperty("license", new String(Files.readAllBytes(Paths.get(DIR, "license.txt")), StandardCharsets.UTF_8));
            return new Reply(200, o);
        }
        if (head.equals("user") && second.equals("createaccount") && post)
            return createAccount();
        if (head.equals("map") && second.equals("sphere") && !post)
            return sphere(q);
        if (head.equals("category") && second.equals("count") && !post)
            return count(tags(p));
        if (head.equals("sale") && second.equals("catalog") && !post)
            return catalog(tags(p), q);
        if (head.equals("sale") && second.equals("search") && !post)
            return search(tags(p), q.getOrDefault("search", ""));
        if (head.equals("sale") && second.equals("addphoto") && post)
            return addPhoto(q.get("saleId"), contentType, body);

        JsonObject account = accounts.get(q.getOrDefault("key", ""));
        if (account != null && !account.get("secret").getAsString().equals(q.get("secret")))
            account = null;
        boolean authCall = (head.equals("user") && (second.equals("profile") || second.equals("avatar")))
                || (head.equals("sale") && (second.equals("addsale") || p.size() == 3));
        if (!authCall)
            return error(404, "no such call");
        if (account == null)
            return error(401, "unknown account");
        if (head.equals("user") && second.equals("profile") && post)
            return profile(account, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
        if (head.equals("user") && second.equals("avatar") && post)
            return avatar(account, contentType, body);
        if (second.equals("addsale") && post)
            return addSale(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
        JsonObject sale = sales.get(p.get(1));
        if (sale == null)
            return error(404, "no such sale");
        String key = account.get("key").getAsString();
        String what = p.get(2).toLowerCase(Locale.ROOT);
        if (what.equals("comments") && !post)
            return new Reply(200, items(comments(sale)));
        if (what.equals("comment") && post)
            return comment(account, sale, new String(body, StandardCharsets.UTF_8));
        if (!post)
            return error(404, "no such call");
        return mark(key, sale, what);
    }

    static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new Reply(status, o);
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static Reply createAccount() {
        JsonObject account = new JsonObject();
        account.addProperty("key", UUID.randomUUID().toString().replace("-", ""));
        account.addProperty("secret", UUID.randomUUID().toString().replace("-", ""));
        account.addProperty("profile_id", UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        accounts.put(account.get("key").getAsString(), account);
        JsonObject o = new JsonObject();
        o.add("key", account.get("key"));
        o.add("secret", account.get("secret"));
        return new Reply(200, o);
    }

    private static JsonObject profileOf(JsonObject account) {
        JsonObject o = new JsonObject();
        for (String f : new String[] { "name", "birth", "gender", "avatar", "profile_id" })
            if (account.has(f))
                o.add(f, account.get(f));
        return o;
    }

    private static Reply profile(JsonObject account, JsonObject in) {
        String name = in.has("name") ? in.get("name").getAsString().trim() : "";
        if (name.isEmpty())
            return error(400, "empty name");
        account.addProperty("name", name);
        for (String f : new String[] { "birth", "gender" })
            if (in.has(f))
                account.add(f, in.get(f));
        return new Reply(200, profileOf(account));
    }

    private static Reply avatar(JsonObject account, String contentType, byte[] body) {
        byte[] file = Multipart.file(contentType, body);
        if (file == null)
            return error(400, "no file");
        String path = "uploads/avatar/" + account.get("profile_id").getAsString() + ".jpg";
        uploads.put(path, file);
        uploadTypes.put(path, "image/jpeg");
        account.addProperty("avatar", BASE + path);
        return new Reply(200, profileOf(account));
    }

    private static Reply addSale(JsonObject sale) {
        if (!sale.has("name") || sale.get("name").getAsString().trim().isEmpty())
            return error(400, "empty name");
        String id = String.valueOf(nextSaleId++);
        sale.addProperty("sale_id", id);
        sale.addProperty("created_at", now());
        for (String f : new String[] { "likes_count", "dislikes_count", "comments_count", "repost_count" })
            sale.addProperty(f, 0);
        sales.put(id, sale);
        likes.put(id, new HashSet<>());
        dislikes.put(id, new HashSet<>());
        comments.put(id, new ArrayList<>());
        return new Reply(201, view(sale, null));
    }

    private static Reply addPhoto(String saleId, String contentType, byte[] body) {
        JsonObject sale = sales.get(saleId);
        if (sale == null)
            return error(404, "no such sale");
        byte[] file = Multipart.file(contentType, body);
        if (file == null)
            return error(400, "no file");
        JsonArray album = sale.has("album") && sale.get("album").isJsonArray() ? sale.getAsJsonArray("album") : new JsonArray();
        int n = album.size() + (sale.has("photo") ? 1 : 0);
        String path = "uploads/sale/" + saleId + "_" + n + ".jpg";
        uploads.put(path, file);
        uploadTypes.put(path, "image/jpeg");
        if (!sale.has("photo"))
            sale.addProperty("photo", BASE + path);
        else {
            album.add(BASE + path);
            sale.add("album", album);
        }
        return new Reply(200, view(sale, null));
    }

    /** The sale as one account sees it: its counts and that account's flags. */
    private static JsonObject view(JsonObject sale, String key) {
        JsonObject o = sale.deepCopy();
        String id = sale.get("sale_id").getAsString();
        o.addProperty("likes_count", likes.get(id).size());
        o.addProperty("dislikes_count", dislikes.get(id).size());
        o.addProperty("comments_count", comments.get(id).size());
        o.addProperty("isLikedByMe", key != null && likes.get(id).contains(key));
        o.addProperty("isDislikedByMe", key != null && dislikes.get(id).contains(key));
        return o;
    }

    private static Reply mark(String key, JsonObject sale, String mark) {
        String id = sale.get("sale_id").getAsString();
        switch (mark) {
        case "like":
            likes.get(id).add(key);
            dislikes.get(id).remove(key);
            break;
        case "unlike":
            likes.get(id).remove(key);
            break;
        case "dislike":
            dislikes.get(id).add(key);
            likes.get(id).remove(key);
            break;
        case "undislike":
            dislikes.get(id).remove(key);
            break;
        case "repost":
            sale.addProperty("repost_count", sale.get("repost_count").getAsInt() + 1);
            break;
        default:
            return error(400, "unknown mark");
        }
        return new Reply(200, view(sale, key));
    }

    private static List<JsonObject> comments(JsonObject sale) {
        List<JsonObject> list = new ArrayList<>(comments.get(sale.get("sale_id").getAsString()));
        Collections.reverse(list);
        return list;
    }

    private static Reply comment(JsonObject account, JsonObject sale, String body) {
        String text = body.isEmpty() ? "" : JsonParser.parseString(body).getAsJsonObject().get("comment").getAsString();
        if (text.trim().isEmpty() || text.length() > 400)
            return error(400, "a comment has 1 to 400 characters");
        JsonObject c = new JsonObject();
        List<JsonObject> list = comments.get(sale.get("sale_id").getAsString());
        c.addProperty("comment_id", String.valueOf(list.size() + 1));
        c.addProperty("comment", text);
        c.addProperty("created_at", now());
        c.addProperty("creator_name", account.has("name") ? account.get("name").getAsString() : "");
        c.addProperty("creator_gender", account.has("gender") ? account.get("gender").getAsString() : "");
        c.addProperty("creator_profile", account.get("profile_id").getAsString());
        c.addProperty("creator_avatar", account.get("profile_id").getAsString());
        list.add(c);
        return new Reply(200, items(comments(sale)));
    }

    private static JsonObject items(List<JsonObject> list) {
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        for (JsonObject e : list)
            a.add(e);
        o.add("items", a);
        return o;
    }

    /** The comma list of tags from the path, "_" standing for spaces. */
    private static List<String> tags(List<String> p) {
        List<String> tags = new ArrayList<>();
        if (p.size() > 2)
            for (String t : p.get(2).split(","))
                if (!t.isEmpty())
                    tags.add(t.replace('_', ' '));
        return tags;
    }

    /** Live sales in the area: their geo_tags hold the first given tag; no tags, every sale. */
    private static List<JsonObject> inArea(List<String> tags) {
        List<JsonObject> list = new ArrayList<>();
        String now = now();
        for (JsonObject s : sales.values()) {
            if (s.has("expired_at") && s.get("expired_at").getAsString().compareTo(now) < 0)
                continue;
            boolean in = tags.isEmpty();
            if (!in && s.has("geo_tags"))
                for (JsonElement t : s.getAsJsonArray("geo_tags"))
                    in |= t.getAsString().equalsIgnoreCase(tags.get(0));
            if (in)
                list.add(s);
        }
        return list;
    }

    private static List<JsonObject> filter(List<JsonObject> list, Map<String, String> q) {
        Set<String> cats = new HashSet<>(Arrays.asList(q.getOrDefault("cats", "").split(",")));
        String minsize = q.getOrDefault("minsize", "");
        int min = minsize.isEmpty() ? 0 : Integer.parseInt(minsize);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : list)
            if (cats.contains(s.get("category").getAsString()) && s.get("size").getAsInt() >= min)
                out.add(s);
        return out;
    }

    private static Reply views(List<JsonObject> list, int skip, int limit) {
        List<JsonObject> out = new ArrayList<>();
        for (int i = skip; i < list.size() && out.size() < limit; i++)
            out.add(view(list.get(i), null));
        return new Reply(200, items(out));
    }

    private static Reply count(List<String> tags) {
        int[] counts = new int[24];
        for (JsonObject s : inArea(tags)) {
            int c = s.get("category").getAsInt();
            if (c >= 0 && c < counts.length)
                counts[c]++;
        }
        JsonObject o = new JsonObject();
        o.add("geo_tags", new Gson().toJsonTree(tags));
        JsonArray a = new JsonArray();
        for (int c = 0; c < counts.length; c++) {
            JsonObject e = new JsonObject();
            e.addProperty("category", String.valueOf(c));
            e.addProperty("count", counts[c]);
            a.add(e);
        }
        o.add("items", a);
        return new Reply(200, o);
    }

    private static Reply catalog(List<String> tags, Map<String, String> q) {
        List<JsonObject> list = filter(inArea(tags), q);
        list.sort(Comparator.comparing((JsonObject s) -> s.get("created_at").getAsString())
                .thenComparing(s -> Integer.parseInt(s.get("sale_id").getAsString())).reversed());
        return views(list, Integer.parseInt(q.getOrDefault("skip", "0")), Integer.parseInt(q.getOrDefault("limit", "50")));
    }

    private static Reply search(List<String> tags, String text) {
        List<JsonObject> list = new ArrayList<>();
        String t = text.toLowerCase(Locale.ROOT);
        for (JsonObject s : inArea(tags))
            if ((s.has("name") && s.get("name").getAsString().toLowerCase(Locale.ROOT).contains(t))
                    || (s.has("description") && s.get("description").getAsString().toLowerCase(Locale.ROOT).contains(t)))
                list.add(s);
        return views(list, 0, Integer.MAX_VALUE);
    }

    private static Reply sphere(Map<String, String> q) {
        final double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
        double radius = Double.parseDouble(q.get("radius"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject s : filter(inArea(new ArrayList<String>()), q))
            if (Geo.distance(lat, lng, s.get("lat").getAsDouble(), s.get("lng").getAsDouble()) <= radius)
                list.add(s);
        list.sort(Comparator.comparingDouble(s -> Geo.distance(lat, lng, s.get("lat").getAsDouble(), s.get("lng").getAsDouble())));
        return views(list, 0, Integer.parseInt(q.getOrDefault("limit", "20")));
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0)
                    q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        return q;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
