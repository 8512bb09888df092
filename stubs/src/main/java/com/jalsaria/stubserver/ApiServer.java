/*
 * Stand-in for the app's HTTP API server (http://<host>/api/v2/<Name>/), which cannot be had here.
 * It is a small local server for tests and for use by hand. Every answer is computed from the
 * request and the plain data files in the data folder (system property "stub.data", default
 * "stubs/data"): paging, filtering, lookups, chat identities, signatures and blacklists. Nothing
 * is a canned reply. URLs that it hands out point back at this server, built from the request's
 * Host header. Chat state and page views are kept in memory only.
 */
package com.jalsaria.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {

    /** An answer with a non-zero error code; the envelope carries code and message, result null. */
    static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    /** A non-JSON answer (image, apk). */
    static final class Binary {
        final String type; final byte[] bytes;
        Binary(String type, byte[] bytes) { this.type = type; this.bytes = bytes; }
    }

    static final class Ad {
        String id, city, area, subArea, category, seller, user, title, content;
        int price, pictures;
    }

    static final class Anon {
        final String id, token; final int n; boolean disabled;
        Anon(String id, String token, int n) { this.id = id; this.token = token; this.n = n; }
    }

    private static final int EXPIRE = 3600;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    // data, read once at start and never changed
    private final JsonArray cities;
    private final Map<String, JsonObject> cityByName = new HashMap<String, JsonObject>();
    private final JsonObject config;
    private final JsonObject filters;
    private final List<Ad> ads = new ArrayList<Ad>();              // newest (highest id) first
    private final Map<String, Ad> adById = new HashMap<String, Ad>();
    private final Map<String, String[]> users = new LinkedHashMap<String, String[]>(); // id -> name, status

    private final List<Map<String, String>> pageViews = new ArrayList<Map<String, String>>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();

    // chat state, guarded by chatLock
    private final Object chatLock = new Object();
    private int anonCounter;
    private final Map<String, Anon> anons = new HashMap<String, Anon>();
    private final Map<String, String> movedTo = new HashMap<String, String>();        // old id -> new id
    private final Map<String, String> currentByToken = new HashMap<String, String>();
    private final Map<String, Set<String>> blacklists = new HashMap<String, Set<String>>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[20];

    private ApiServer(int port, File dataDir) throws IOException {
        random.nextBytes(secret);
        cities = JsonParser.parseString(read(new File(dataDir, "cities.json"))).getAsJsonArray();
        indexCities(cities);
        config = JsonParser.parseString(read(new File(dataDir, "config.json"))).getAsJsonObject();
        filters = JsonParser.parseString(read(new File(dataDir, "filters.json"))).getAsJsonObject();
        for (String[] f : tsv(new File(dataDir, "users.tsv"))) {
            users.put(f[0], new String[] {f[1], f.length > 2 ? f[2] : ""});
        }
        for (String[] f : tsv(new File(dataDir, "ads.tsv"))) {
            Ad a = new Ad();
            a.id = f[0]; a.city = f[1]; a.area = f[2]; a.subArea = f[3]; a.category = f[4];
            a.price = Integer.parseInt(f[5]); a.seller = f[6]; a.user = f[7];
            a.pictures = Integer.parseInt(f[8]); a.title = f[9]; a.content = f[10];
            ads.add(a);
            adById.put(a.id, a);
        }
        Collections.sort(ads, (x, y) -> Long.compare(Long.parseLong(y.id), Long.parseLong(x.id)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    // ---------------------------------------------------------------- public surface

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port, new File(System.getProperty("stub.data", "stubs/data")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public List<Map<String, String>> pageViews() {
        synchronized (pageViews) {
            List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
            for (Map<String, String> pv : pageViews) copy.add(new LinkedHashMap<String, String>(pv));
            return copy;
        }
    }

    public static void main(String[] args) {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("http://127.0.0.1:" + s.getPort() + "/api/v2/");
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            Object result;
            int code = 0;
            String message = "";
            try {
                result = dispatch(ex);
            } catch (ApiError e) {
                result = null; code = e.code; message = e.getMessage();
            } catch (RuntimeException e) {
                result = null; code = 500; message = "服务器内部错误: " + e;
            }
            if (result instanceof Binary) {
                type = ((Binary) result).type;
                body = ((Binary) result).bytes;
            } else {
                body = ("{\"error\":" + code + ",\"message\":" + gson.toJson(message)
                        + ",\"result\":" + (result == null ? "null" : gson.toJson(result)) + "}")
                        .getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        } finally {
            ex.close();
        }
    }

    private Object dispatch(HttpExchange ex) throws IOException, ApiError {
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> p = new LinkedHashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        }
        if (!path.startsWith("/api/v2/")) throw new ApiError(404, "unknown path: " + path);
        String name = path.substring("/api/v2/".length());
        if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
        String host = ex.getRequestHeaders().getFirst("Host");
        if (blank(host)) host = "127.0.0.1:" + getPort();
        String token = ex.getRequestHeaders().getFirst("AUTH-TOKEN");
        switch (name) {
            case "App.config": return appConfig(host);
            case "City.all": return cities;
            case "Item.root": return itemRoot(p, host);
            case "Item.list": return itemList(p, host);
            case "Filter.list": return filterList(p, host);
            case "Filter.values": return filterValues(p);
            case "Filter.children": return filterChildren(p);
            case "Ad.get": return adGet(p, host);
            case "Image.get": return new Binary("image/png", png(need(p, "name")));
            case "Download.apk": return new Binary("application/vnd.android.package-archive",
                    ("PK\u0003\u0004 stub apk " + need(p, "name")).getBytes(StandardCharsets.UTF_8));
            case "Chat.enableChat": return enableChat(token, host);
            case "Chat.disableChat": return disableChat(token, need(p, "selfId"));
            case "Chat.beginChat": return beginChat(p, host);
            case "Chat.createChatSignature": return signature(token, need(p, "selfId"), idList(p, "peerIds"));
            case "Chat.getBlackList": return blacklist(token, need(p, "selfId"), null, false);
            case "Chat.addBlackList": return blacklist(token, need(p, "selfId"), idList(p, "blackIds"), true);
            case "Chat.removeBlackList": return blacklist(token, need(p, "selfId"), idList(p, "blackIds"), false);
            case "Track.pageView":
                need(p, "pv");
                synchronized (pageViews) { pageViews.add(p); }
                return Boolean.TRUE;
            default: throw new ApiError(404, "unknown api: " + name);
        }
    }

    // ---------------------------------------------------------------- app, cities, items

    private Object appConfig(String host) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        for (String key : new String[] {"downloadJalsaria", "downloadOther"}) {
            JsonObject d = config.getAsJsonObject(key);
            r.put(key, m("enable", d.get("enable").getAsBoolean(), "title", str(d, "title"), "text", str(d, "text"),
                    "url", api(host, "Download.apk/?name=" + enc(str(d, "apk"))), "image", image(host, str(d, "image"))));
        }
        return r;
    }

    private void indexCities(JsonArray list) {
        for (JsonElement e : list) {
            JsonObject c = e.getAsJsonObject();
            cityByName.put(str(c, "englishName"), c);
            if (c.has("cities")) indexCities(c.getAsJsonArray("cities"));
        }
    }

    /** The leaf city named by the "city" parameter, or an error. */
    private JsonObject leafCity(Map<String, String> p) throws ApiError {
        JsonObject c = cityByName.get(need(p, "city"));
        if (c == null) throw new ApiError(404, "未知城市: " + p.get("city"));
        if (c.has("cities") && c.getAsJsonArray("cities").size() > 0) {
            throw new ApiError(400, "不是末级城市: " + p.get("city"));
        }
        return c;
    }

    private Object itemRoot(Map<String, String> p, String host) throws ApiError {
        JsonObject c = leafCity(p);
        String city = enc(str(c, "englishName"));
        Map<String, Object> item = m("titles", Collections.singletonList(str(c, "name") + "分类信息"),
                "dataSourceUrl", api(host, "Item.list/?city=" + city),
                "filterUrl", api(host, "Filter.list/?city=" + city),
                "defaults", m("base", m("extra", m("cityEnglishName", "PARAM_CITY_ENGLISHNAME", "channel", "PARAM_CHANNEL"))));
        return m("style", "REDIRECT", "items", Collections.singletonList(item));
    }

    private Object itemList(Map<String, String> p, String host) throws ApiError {
        String city = str(leafCity(p), "englishName");
        int from = intParam(p, "from", 0), size = Math.min(intParam(p, "size", 30), 100);
        String area = p.get("area"), category = p.get("category");
        Double min = number(p, "price[0]"), max = number(p, "price[1]");
        List<Object> items = new ArrayList<Object>();
        int matched = 0;
        for (Ad a : ads) {
            if (items.size() >= size) break;
            if (!a.city.equals(city)
                    || !blank(area) && !area.equals(a.area) && !area.equals(a.subArea)
                    || !blank(category) && !category.equals(a.category)
                    || min != null && a.price < min || max != null && a.price > max
                    || matched++ < from) continue;
            Map<String, Object> item = m("titles", Arrays.asList(a.title,
                            "¥" + a.price + " · " + areaLabel(a.city, a.area) + " " + areaLabel(a.city, a.subArea),
                            pairLabel(filters.getAsJsonArray("categories"), a.category)),
                    "tags", Collections.singletonList(m("text", a.seller, "color", "0xFFFFFFFF",
                            "bgColor", "商家".equals(a.seller) ? "0xFFFF9800" : "0xFF4CAF50")),
                    "dataSourceUrl", api(host, "Ad.get/?id=" + enc(a.id)));
            if (a.pictures > 0) item.put("images", Collections.singletonList(image(host, "ad-" + a.id + "-1")));
            items.add(item);
        }
        return m("style", "LIST", "items", items);
    }

    private Object adGet(Map<String, String> p, String host) throws ApiError {
        Ad a = adById.get(need(p, "id"));
        if (a == null) throw new ApiError(404, "信息不存在: " + p.get("id"));
        List<String> pics = new ArrayList<String>();
        for (int i = 1; i <= a.pictures; i++) pics.add(image(host, "ad-" + a.id + "-" + i));
        return m("id", a.id, "title", a.title, "content", a.content, "images", pics, "user", a.user);
    }

    // ---------------------------------------------------------------- filters

    private JsonArray districts(String city) {
        JsonArray d = filters.getAsJsonObject("areas").getAsJsonArray(city);
        return d == null ? new JsonArray() : d;
    }

    private String areaLabel(String city, String value) {
        for (JsonElement e : districts(city)) {
            JsonObject d = e.getAsJsonObject();
            if (value.equals(str(d, "value"))) return str(d, "label");
            String sub = pairLabel(d.getAsJsonArray("subs"), value);
            if (sub != null) return sub;
        }
        return value;
    }

    /** The district's children: "全<district>" with the district's own value, then its sub-areas. */
    private List<Object> areaChildren(JsonObject d) {
        List<Object> r = new ArrayList<Object>();
        r.add(m("value", str(d, "value"), "label", "全" + str(d, "label")));
        for (JsonElement s : d.getAsJsonArray("subs")) {
            r.add(m("value", s.getAsJsonArray().get(0).getAsString(), "label", s.getAsJsonArray().get(1).getAsString()));
        }
        return r;
    }

    private Object filterList(Map<String, String> p, String host) throws ApiError {
        String name = str(leafCity(p), "englishName"), city = enc(name);
        List<Object> areaSel = new ArrayList<Object>();
        areaSel.add(unselect());
        for (JsonElement e : districts(name)) {
            JsonObject d = e.getAsJsonObject();
            Map<String, Object> s = m("value", str(d, "value"), "label", str(d, "label"));
            if (d.has("childrenByUrl") && d.get("childrenByUrl").getAsBoolean()) {
                s.put("childrenUrl", api(host, "Filter.children/?city=" + city + "&filter=area&value=" + enc(str(d, "value"))));
            } else {
                s.put("children", areaChildren(d));
            }
            areaSel.add(s);
        }
        List<Object> priceSel = new ArrayList<Object>();
        priceSel.add(unselect());
        for (JsonElement e : filters.getAsJsonArray("prices")) {
            JsonArray r = e.getAsJsonArray();
            priceSel.add(m("label", r.get(0).getAsString(), "values", Arrays.asList(r.get(1).getAsString(), r.get(2).getAsString())));
        }
        Map<String, Object> category = filter("category", "类目", 1, null);
        category.put("selectDataUrl", api(host, "Filter.values/?city=" + city + "&filter=category"));
        return Arrays.asList(filter("area", "区域", 2, areaSel), category, filter("price", "价格", 1, priceSel));
    }

    private Object filterValues(Map<String, String> p) throws ApiError {
        leafCity(p);
        if (!"category".equals(need(p, "filter"))) throw new ApiError(404, "未知筛选项: " + p.get("filter"));
        List<Object> sel = new ArrayList<Object>();
        sel.add(unselect());
        for (JsonElement e : filters.getAsJsonArray("categories")) {
            sel.add(m("value", e.getAsJsonArray().get(0).getAsString(), "label", e.getAsJsonArray().get(1).getAsString()));
        }
        return filter("category", "类目", 1, sel);
    }

    private Object filterChildren(Map<String, String> p) throws ApiError {
        String city = str(leafCity(p), "englishName");
        if (!"area".equals(need(p, "filter"))) throw new ApiError(404, "未知筛选项: " + p.get("filter"));
        String value = need(p, "value");
        for (JsonElement e : districts(city)) {
            if (value.equals(str(e.getAsJsonObject(), "value"))) return areaChildren(e.getAsJsonObject());
        }
        throw new ApiError(404, "未知区域: " + value);
    }

    private static Map<String, Object> filter(String name, String displayName, int level, List<Object> selectData) {
        Map<String, Object> f = m("name", name, "displayName", displayName, "displayOnList", true, "level", level);
        if (selectData != null) f.put("selectData", selectData);
        return f;
    }

    private static Map<String, Object> unselect() {
        return m("label", "不限", "value", "", "unSelectItem", true);
    }

    // ---------------------------------------------------------------- chat

    private Object enableChat(String token, String host) throws ApiError {
        if (blank(token)) throw new ApiError(401, "缺少 AUTH-TOKEN");
        synchronized (chatLock) {
            int n = ++anonCounter;
            Anon a = new Anon("anon-" + n, token, n);
            anons.put(a.id, a);
            String old = currentByToken.put(token, a.id);
            if (old != null) {
                movedTo.put(old, a.id);
                Set<String> bl = blacklists.remove(old);
                if (bl != null) blacklists.put(a.id, bl);
            }
            Map<String, Object> r = m("selfId", a.id);
            r.putAll(anonPeer(a, host));
            return r;
        }
    }

    private Object disableChat(String token, String selfId) throws ApiError {
        synchronized (chatLock) {
            Anon a = owned(token, selfId);
            a.disabled = true;
            if (selfId.equals(currentByToken.get(a.token))) currentByToken.remove(a.token);
            return Boolean.TRUE;
        }
    }

    private Object beginChat(Map<String, String> p, String host) throws ApiError {
        String to = p.get("toReceiverId"), userId = p.get("toUserId");
        if (blank(to)) {
            if (blank(userId)) throw new ApiError(400, "缺少参数 toUserId 或 toReceiverId");
            return userPeer(userId, host);
        }
        if (to.startsWith("user-")) return userPeer(to.substring(5), host);
        synchronized (chatLock) {
            Anon a = anons.get(resolve(to));
            if (a == null) throw new ApiError(404, "未知聊天对象: " + to);
            Map<String, Object> r = anonPeer(a, host);
            r.put("expireInSeconds", EXPIRE);
            return r;
        }
    }

    private Object signature(String token, String selfId, List<String> peerIds) throws ApiError {
        synchronized (chatLock) {
            Anon a = anons.get(selfId);
            if (a == null || a.disabled || movedTo.containsKey(selfId) || !a.token.equals(token)) {
                throw new ApiError(403, "拒绝签名: selfId 不是此 token 的有效身份");
            }
            for (String peer : peerIds) {
                Set<String> bl = blacklists.get(resolve(peer));
                if (bl == null) continue;
                for (String b : bl) {
                    if (resolve(b).equals(selfId)) throw new ApiError(403, "拒绝签名: 已被 " + peer + " 加入黑名单");
                }
            }
        }
        List<String> sorted = new ArrayList<String>(peerIds);
        Collections.sort(sorted);
        long timestamp = System.currentTimeMillis() / 1000;
        byte[] n = new byte[8];
        random.nextBytes(n);
        String nonce = hex(n);
        StringBuilder text = new StringBuilder(selfId);
        for (String s : sorted) text.append(':').append(s);
        text.append(':').append(timestamp).append(':').append(nonce);
        String sig;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            sig = hex(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return m("signature", sig, "timestamp", timestamp, "nonce", nonce, "signedPeerIds", peerIds, "expireInSeconds", EXPIRE);
    }

    /** get (ids null), add (add true) or remove ids on selfId's blacklist. */
    private Object blacklist(String token, String selfId, List<String> ids, boolean add) throws ApiError {
        synchronized (chatLock) {
            owned(token, selfId);
            Set<String> bl = blacklists.get(selfId);
            if (bl == null) blacklists.put(selfId, bl = new LinkedHashSet<String>());
            List<Boolean> status = new ArrayList<Boolean>();
            if (ids != null) for (String id : ids) status.add(add ? bl.add(id) : bl.remove(id));
            return m("status", status, "blackList", new ArrayList<String>(bl));
        }
    }

    private Anon owned(String token, String selfId) throws ApiError {
        Anon a = anons.get(selfId);
        if (a == null || !a.token.equals(token)) throw new ApiError(403, "selfId 不属于此 token");
        return a;
    }

    private String resolve(String id) {
        while (movedTo.containsKey(id)) id = movedTo.get(id);
        return id;
    }

    private Map<String, Object> anonPeer(Anon a, String host) {
        return m("receiverId", a.id, "type", "anonymous",
                "settings", m("displayName", "匿名用户" + a.n, "icon", image(host, a.id)), "enableChat", !a.disabled);
    }

    private Object userPeer(String userId, String host) throws ApiError {
        String[] u = users.get(userId);
        if (u == null) throw new ApiError(404, "未知用户: " + userId);
        Map<String, Object> r = m("receiverId", "user-" + userId, "userId", userId, "type", "user",
                "settings", m("displayName", u[0], "icon", image(host, "user-" + userId)),
                "enableChat", true, "expireInSeconds", EXPIRE);
        if (!u[1].isEmpty()) r.put("statusText", u[1]);
        return r;
    }

    // ---------------------------------------------------------------- helpers

    private byte[] png(String name) {
        return images.computeIfAbsent(name, k -> {
            int size = 64;
            int[] pixels = new int[size * size];
            Arrays.fill(pixels, Color.HSBtoRGB((k.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f));
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            img.setRGB(0, 0, size, size, pixels, 0, size);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    private static String api(String host, String nameAndQuery) { return "http://" + host + "/api/v2/" + nameAndQuery; }

    private static String image(String host, String name) { return api(host, "Image.get/?name=" + enc(name)); }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    private static String str(JsonObject o, String key) { return o.get(key).getAsString(); }

    /** Label of value in a list of [value, label] pairs, or null. */
    private static String pairLabel(JsonArray pairs, String value) {
        for (JsonElement e : pairs) {
            if (value.equals(e.getAsJsonArray().get(0).getAsString())) return e.getAsJsonArray().get(1).getAsString();
        }
        return null;
    }

    private static boolean blank(String s) { return s == null || s.isEmpty() || "null".equals(s); }

    private static String need(Map<String, String> p, String key) throws ApiError {
        String v = p.get(key);
        if (blank(v)) throw new ApiError(400, "缺少参数 " + key);
        return v;
    }

    private static int intParam(Map<String, String> p, String key, int def) throws ApiError {
        Double d = number(p, key);
        if (d == null) return def;
        if (d < 0 || d != Math.floor(d)) throw new ApiError(400, "参数 " + key + " 无效: " + p.get(key));
        return d.intValue();
    }

    private static Double number(Map<String, String> p, String key) throws ApiError {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty()) return null;
        try {
            return Double.valueOf(v.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "参数 " + key + " 不是数字: " + v);
        }
    }

    /** A parameter holding a JSON array of strings, e.g. ["a","b"]. */
    private static List<String> idList(Map<String, String> p, String key) throws ApiError {
        String v = need(p, key);
        try {
            List<String> r = new ArrayList<String>();
            for (JsonElement e : JsonParser.parseString(v).getAsJsonArray()) r.add(e.getAsString());
            return r;
        } catch (RuntimeException e) {
            throw new ApiError(400, "参数 " + key + " 不是 JSON 字符串数组: " + v);
        }
    }

    private static void parseForm(String raw, Map<String, String> into) throws UnsupportedEncodingException {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Tab-separated lines of a data file; blank lines and lines starting with '#' are skipped. */
    private static List<String[]> tsv(File f) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : read(f).split("\r?\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) rows.add(line.split("\t", -1));
        }
        return rows;
    }
}
