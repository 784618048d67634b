// Stand-in for the app's REST backend: serves the wallpapers and categories of data.json, sign-in, likes, download limits and images on 127.0.0.1.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.stream.Collectors;

public class BackendStub {
    static class User {
        String _id, name, gid, email;
        List<String> likes = new ArrayList<>();
    }

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final Path dir;
    private HttpServer server;
    private final List<JsonObject> cats = new ArrayList<>();
    private final List<JsonObject> walls = new ArrayList<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, List<Long>> downloads = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private BackendStub(String dataDir) throws IOException {
        dir = Paths.get(dataDir).toAbsolutePath();
        JsonObject data = JsonParser.parseString(Files.readString(dir.resolve("data.json"))).getAsJsonObject();
        data.getAsJsonArray("categories").forEach(e -> cats.add(e.getAsJsonObject()));
        data.getAsJsonArray("wallpapers").forEach(e -> walls.add(e.getAsJsonObject()));
        bind(0);
    }

    private void bind(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                error(ex, 500, "server", String.valueOf(e));
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    public static BackendStub start(String dataDir) {
        try {
            return new BackendStub(dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Path and query of every request served so far, oldest first. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves again on the same port after stop(). */
    public void restart() throws IOException {
        bind(server.getAddress().getPort());
    }

    public static void main(String[] a) {
        System.out.println(start(a.length > 0 ? a[0] : "stubs/backend").url());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        requests.add(ex.getRequestURI().toString());
        String[] p = ex.getRequestURI().getRawPath().substring(1).split("/");
        for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        boolean post = ex.getRequestMethod().equals("POST");
        if (post) q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        int skip = num(q.get("skip"), 0), limit = num(q.get("limit"), 30);
        String a = p[0], b = p.length > 1 ? p[1] : "", c = p.length > 2 ? p[2] : "";

        if (!post && a.equals("wallpapers") && p.length == 2) {
            switch (b) {
                case "latest": case "name": case "random": case "trending":
                    json(ex, 200, page(sorted(walls, b), b.equals("random") ? 0 : skip, limit)); return;
                case "premium":
                    json(ex, 200, page(sorted(filter(w -> w.get("premium").getAsBoolean()), q.get("sort")), skip, limit)); return;
                case "list":
                    List<JsonObject> list = new ArrayList<>();
                    for (String id : split(q.get("ids"))) { JsonObject w = wall(id); if (w != null) list.add(w); }
                    json(ex, 200, list); return;
            }
        }
        if (!post && a.equals("wallpapers") && p.length == 3) {
            if (b.equals("category")) {
                String id = cats.stream().filter(k -> str(k, "_id").equals(c) || str(k, "cid").equals(c)).map(k -> str(k, "_id")).findFirst().orElse(c);
                json(ex, 200, page(sorted(filter(w -> catIds(w).contains(id)), q.get("sort")), skip, limit)); return;
            }
            if (b.equals("search")) {
                String t = c.toLowerCase();
                json(ex, 200, page(sorted(filter(w -> str(w, "name").toLowerCase().contains(t)
                        || tags(w).stream().anyMatch(g -> g.toLowerCase().contains(t))
                        || catNames(w).stream().anyMatch(g -> g.toLowerCase().contains(t))), "latest"), skip, limit)); return;
            }
            if (b.equals("tag")) { json(ex, 200, page(sorted(filter(w -> tags(w).contains(c)), "latest"), skip, limit)); return; }
            if (c.equals("screen") && wall(b) != null) { json(ex, 200, screen(wall(b), num(q.get("limit"), 10))); return; }
        }
        if (!post && a.equals("category") && b.equals("wallpaper") && p.length == 2) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (JsonObject k : cats) {
                Map<String, Object> item = categoryWallpaper(str(k, "_id"), null);
                if (item != null) list.add(item);
            }
            json(ex, 200, page(list, skip, limit)); return;
        }
        if (post && a.equals("auth") && b.equals("google") && p.length == 2) {
            // The ID token must name this Google id; checking its signature against Google's keys is the real backend's work.
            String[] jwt = q.getOrDefault("idToken", "").split("\\.");
            if (jwt.length != 3 || !str(JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)).getAsJsonObject(), "sub").equals(q.get("gid"))) {
                error(ex, 401, "auth", "Invalid ID token"); return;
            }
            User u = users.stream().filter(x -> x.gid.equals(q.get("gid"))).findFirst().orElse(null);
            if (u == null) {
                u = new User();
                u._id = "u" + (users.size() + 1);
                u.gid = q.getOrDefault("gid", "");
                users.add(u);
            }
            u.name = q.getOrDefault("name", "");
            u.email = q.getOrDefault("email", "");
            String token = UUID.randomUUID().toString();
            tokens.put(token, u);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("token", token);
            out.put("user", u);
            json(ex, 200, out); return;
        }
        if (post && a.equals("users") && b.equals("sync") && c.equals("likes") && p.length == 3) {
            String auth = Objects.toString(ex.getRequestHeaders().getFirst("Authorization"), "").replaceFirst("^Bearer ", "");
            User u = tokens.get(auth);
            if (u == null) { error(ex, 401, "auth", "Invalid or missing token"); return; }
            for (String id : split(q.get("likes"))) if (!u.likes.contains(id)) u.likes.add(id);
            u.likes.removeAll(split(q.get("dislikes")));
            json(ex, 200, Map.of("success", true)); return;
        }
        if (!post && a.equals("actions") && b.equals("download") && c.equals("limit") && p.length == 4) {
            long now = System.currentTimeMillis();
            List<Long> times = downloads.computeIfAbsent(p[3], k -> new ArrayList<>());
            times.removeIf(t -> t < now - 24 * 3600 * 1000L);
            int count = times.size();
            times.add(now);
            json(ex, 200, Map.of("count", count)); return;
        }
        if (!post && a.equals("images") && p.length > 1) {
            Path images = dir.resolve("images").normalize();
            Path f = images.resolve(String.join("/", Arrays.copyOfRange(p, 1, p.length))).normalize();
            if (f.startsWith(images) && Files.isRegularFile(f)) { file(ex, f); return; }
        }
        if (!post && a.equals("assets") && b.equals("image")) {
            List<JsonObject> pool = null;
            if (p.length == 3 && c.equals("random")) pool = walls;
            if (p.length == 3 && c.equals("category")) { List<String> ids = split(q.get("categories")); pool = filter(w -> catIds(w).stream().anyMatch(ids::contains)); }
            if (p.length == 5 && c.equals("likes") && p[3].equals("user")) {
                User u = users.stream().filter(x -> x._id.equals(p[4])).findFirst().orElse(null);
                pool = u == null ? List.of() : filter(w -> u.likes.contains(str(w, "_id")));
            }
            if (pool != null && !pool.isEmpty()) { file(ex, dir.resolve("images").resolve(str(pool.get(random.nextInt(pool.size())), "path"))); return; }
        }
        error(ex, 404, "not_found", "Not found: " + ex.getRequestURI());
    }

    private Map<String, Object> screen(JsonObject wall, int limit) {
        List<String> ids = catIds(wall), tags = tags(wall);
        List<Object> category = new ArrayList<>(), tagList = new ArrayList<>();
        for (String id : ids) { Map<String, Object> item = categoryWallpaper(id, wall); if (item != null) category.add(item); }
        for (String t : tags) {
            List<JsonObject> with = filter(w -> w != wall && tags(w).contains(t));
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", t);
            item.put("wallpaper", with.isEmpty() ? wall : with.get(0));
            tagList.add(item);
        }
        List<JsonObject> similar = new ArrayList<>();
        similar.add(wall);
        similar.addAll(filter(w -> w != wall && (catIds(w).stream().anyMatch(ids::contains) || tags(w).stream().anyMatch(tags::contains))));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("category", category);
        out.put("tags", tagList);
        out.put("similar", similar.subList(0, Math.min(Math.max(limit, 0), similar.size())));
        return out;
    }

    /** {_id, cid, name, wallpaper} for a category, preferring a wallpaper other than `except`; null when it has none. */
    private Map<String, Object> categoryWallpaper(String id, JsonObject except) {
        JsonObject k = cats.stream().filter(x -> str(x, "_id").equals(id)).findFirst().orElse(null);
        List<JsonObject> in = filter(w -> catIds(w).contains(id));
        if (k == null || in.isEmpty()) return null;
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("_id", id);
        item.put("cid", str(k, "cid"));
        item.put("name", str(k, "name"));
        item.put("wallpaper", in.stream().filter(w -> w != except).findFirst().orElse(in.get(0)));
        return item;
    }

    private List<JsonObject> sorted(List<JsonObject> list, String sort) {
        List<JsonObject> out = new ArrayList<>(list);
        switch (sort == null ? "latest" : sort) {
            case "name": out.sort(Comparator.comparing(w -> str(w, "name"))); break;
            case "random": Collections.shuffle(out, random); break;
            case "trending": out.sort(Comparator.comparingLong((JsonObject w) -> w.get("views").getAsLong()).reversed()); break;
            default: out.sort(Comparator.comparingLong((JsonObject w) -> w.get("created").getAsLong()).reversed());
        }
        return out;
    }

    private static <T> List<T> page(List<T> list, int skip, int limit) {
        int from = Math.min(Math.max(skip, 0), list.size());
        return list.subList(from, Math.min(from + Math.max(limit, 0), list.size()));
    }

    private List<JsonObject> filter(java.util.function.Predicate<JsonObject> test) {
        return walls.stream().filter(test).collect(Collectors.toList());
    }

    private JsonObject wall(String id) {
        return walls.stream().filter(w -> str(w, "_id").equals(id)).findFirst().orElse(null);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static List<String> tags(JsonObject w) {
        List<String> out = new ArrayList<>();
        w.getAsJsonArray("tags").forEach(e -> out.add(e.getAsString()));
        return out;
    }

    private static List<String> catIds(JsonObject w) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : w.getAsJsonArray("category")) out.add(str(e.getAsJsonObject(), "_id"));
        return out;
    }

    private static List<String> catNames(JsonObject w) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : w.getAsJsonArray("category")) out.add(str(e.getAsJsonObject(), "name"));
        return out;
    }

    private static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        if (s != null) for (String x : s.split(",")) if (!x.trim().isEmpty()) out.add(x.trim());
        return out;
    }

    private static int num(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null && !raw.isEmpty()) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private void json(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private void error(HttpExchange ex, int code, String eid, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("eid", eid);
        body.put("code", code);
        body.put("message", message);
        try {
            json(ex, code, body);
        } catch (IOException ignored) {
        }
    }

    private void file(HttpExchange ex, Path f) throws IOException {
        String name = f.getFileName().toString().toLowerCase();
        send(ex, 200, name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream", Files.readAllBytes(f));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
