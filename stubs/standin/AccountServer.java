// Stand-in for the service at sub.examplevpn.example (account, subscription, billing, sign-in), with console.hushway.example's pairing page and sub.quietlink.example's release files: an in-memory HTTPS server.
package standin;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.security.*;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.*;
import storage.InstallationKeys;
import org.json.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class AccountServer {
    public static final String DEMO_TOKEN = "UgUUbnDLfL5yprlR5lZVHaNG6u64wVqi2-QJfRC7oo0";
    static final String TO = "https://sub.examplevpn.example/to/", PAIR = "https://console.hushway.example/pair/", OK = "{\"ok\":true}", DEMO_ACCESS = "ee2ff19e-ef3a-4ce9-b5b9-a8266c6aeb9f";
    private static AccountServer instance;
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> releases = new HashMap<>();
    private final Map<String, JSONObject> accesses = new LinkedHashMap<>(), orders = new LinkedHashMap<>(), pairs = new HashMap<>();
    private final Map<String, String> manage = new HashMap<>(), keyed = new HashMap<>(), installs = new HashMap<>(); // manage token, idempotency key, installation key → id
    /** Where payment and bot links point; a test may point them elsewhere. */
    public volatile String paymentHost, botHost;
    private JSONObject seed;
    private String expiresAt;

    static final class Fail extends Exception { final int code; Fail(int code) { this.code = code; } }

    public static synchronized AccountServer start() throws Exception { if (instance == null) instance = new AccountServer(); return instance; }

    private AccountServer() throws Exception {
        reset();
        char[] pass = "standin".toCharArray(); KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Objects.requireNonNull(System.getProperty("standin.keystore"), "standin.keystore"))) { keys.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("standin.address", "127.0.0.2")), Integer.getInteger("standin.port", 443)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "standin"); t.setDaemon(true); return t; }));
        server.createContext("/", this::handle);
        Thread starter = new Thread(server::start); starter.setDaemon(true); starter.start(); starter.join(); // its dispatcher inherits daemon: the server never holds the JVM open
    }

    /** Back to one account: the subscription DEMO_TOKEN, two plans, two nodes, one unread notification. */
    public synchronized void reset() {
        accesses.clear(); orders.clear(); pairs.clear(); manage.clear(); keyed.clear(); installs.clear(); releases.clear(); paymentHost = "pay.cactuspay.pro"; botHost = "t.me";
        expiresAt = now().plus(30, ChronoUnit.DAYS).toString();
        try {
            seed = new JSONObject("""
                {"subscription":{"name":"Основная","selection":"auto","protocol":"vless","enabled":true,"routing":{"mode":"smart"},"settings":{"ipv6":false},"version":1},"devicePolicy":{"maxDevices":5},"preferences":{"language":"ru"},
                "plans":[{"id":"af1f6395-838e-455d-8515-28a9ec669923","name":"1 месяц","price":299,"currency":"RUB"},{"id":"5d2fd259-9a22-4aa8-9933-6af5da44614c","name":"12 месяцев","price":2490,"currency":"RUB"}],
                "nodes":[{"id":"f7d47078-317a-4b4f-9573-7c1ee80f2a58","name":"Нидерланды","host":"nl.examplevpn.example"},{"id":"2ce445dd-83b6-426b-9fdb-fa9e4b81269e","name":"Финляндия","host":"fi.examplevpn.example"}],
                "notifications":[{"id":"f17d8d73-b16b-444d-bc95-3c3080fa134f","text":"Подписка активна","read":false}],"history":[]}""").put("createdAt", now().minus(90, ChronoUnit.DAYS).toString());
            event("ACCOUNT_CREATED");
            accesses.put(DEMO_ACCESS, o("id", DEMO_ACCESS, "name", "Подписка", "kind", "device", "os", "any", "enabled", true, "expiresAt", expiresAt, "revoked", false, "token", DEMO_TOKEN));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public synchronized void markPaid(String orderId) {
        try { orders.get(orderId).put("status", "paid"); event("ORDER_PAID"); } catch (Exception e) { throw new IllegalArgumentException(orderId, e); }
    }

    /** Served on https://sub.quietlink.example + path, e.g. /android/releases/0.3.0/QuietLink-0.3.0.apk; /android/stable.json is served on sub.examplevpn.example (404 unless a test puts one) */
    public synchronized void putRelease(String path, byte[] body) { releases.put(path, body.clone()); }

    private void handle(HttpExchange x) throws IOException {
        int code = 200; byte[] out; String type = "application/json; charset=utf-8";
        try (x) {
            String body = new String(x.getRequestBody().readNBytes(1 << 20), UTF_8), method = x.getRequestMethod(), auth = x.getRequestHeaders().getFirst("Authorization"), path = x.getRequestURI().getRawPath(), query = x.getRequestURI().getRawQuery();
            log.add(method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT), page = "https://" + host + path;
            try {
                synchronized (this) {
                    if (host.equals("sub.examplevpn.example")) out = String.valueOf(answer(method, path, body.isBlank() ? new JSONObject() : new JSONObject(body), auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "")).getBytes(UTF_8);
                    else if (page.startsWith(PAIR) && pairs.containsKey(page.substring(PAIR.length()))) {
                        pairs.get(page.substring(PAIR.length())).put("approved", true); type = "text/html; charset=utf-8";
                        out = "<!doctype html><meta charset=utf-8><p>Вход подтверждён".getBytes(UTF_8);
                    } else if ((out = host.equals("sub.quietlink.example") ? releases.get(path) : null) != null) type = "application/octet-stream";
                    else throw new Fail(404);
                }
            } catch (Exception e) {
                code = e instanceof Fail ? ((Fail) e).code : e instanceof JSONException || e instanceof ClassCastException ? 400 : 500;
                out = ("{\"error\":\"" + (code == 400 ? "Некорректный запрос" : code == 401 ? "Нужен вход" : code == 403 ? "Доступ выключен" : code == 404 ? "Не найдено"
                        : code == 409 ? "Данные изменились" : code == 410 ? "Доступ отозван или истёк" : "Ошибка сервера") + "\"}").getBytes(UTF_8);
            }
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            x.getResponseBody().write(out);
        }
    }

    private Object answer(String method, String path, JSONObject b, String bearer) throws Exception {
        if (method.equals("GET") && path.equals("/android/stable.json") && releases.containsKey(path)) return new String(releases.get(path), UTF_8);
        if (method.equals("GET") && path.matches("/to/[A-Za-z0-9_-]{43}(/info)?")) return config(path.substring(4, 47), path.endsWith("/info"));
        need(path.startsWith("/api/"), 404);
        String route = method + " " + path.substring(5), id = UUID.randomUUID().toString(), key = b.optString("idempotencyKey"); String[] s = path.substring(5).split("/", -1);
        JSONObject r = null, profile = seed.getJSONObject("subscription");
        switch (route) {
            case "POST desktop/enroll": {
                r = byToken(b.optString("token")); need(r != null && !r.getBoolean("revoked"), 401); need(!b.optString("installationKey").isEmpty(), 400);
                JSONObject d = accesses.get(installs.get(b.getString("installationKey")));
                if (d == null || d.getBoolean("revoked")) { installs.put(b.getString("installationKey"), (d = access(b, "device")).getString("id")); event("DEVICE_ENROLLED"); }
                return o("url", TO + d.get("token"), "accessId", d.get("id"), "username", "demo");
            }
            case "POST desktop/pair/start":
                r = o("id", id, "secret", InstallationKeys.newSecret(), "code", String.format("%04d-%04d", random.nextInt(10000), random.nextInt(10000)), "url", PAIR + id);
                pairs.put(id, new JSONObject(r.toString()).put("request", b).put("approved", false));
                return r;
            case "POST desktop/pair/poll":
                r = pair(b);
                if (!r.getBoolean("approved")) return o("state", "pending");
                if (!r.has("manageToken")) { r.put("accessId", access(r.getJSONObject("request"), "device").get("id")).put("manageToken", InstallationKeys.newSecret()); manage.put(r.getString("manageToken"), r.getString("accessId")); event("DEVICE_PAIRED"); }
                return o("state", "approved", "url", TO + accesses.get(r.getString("accessId")).get("token"), "accessId", r.get("accessId"), "manageToken", r.get("manageToken"), "username", "demo");
            case "POST desktop/pair/finish": pairs.remove(pair(b).getString("id")); return OK;
            case "GET public": return o("plans", seed.get("plans"), "support", "https://t.me/ExampleSupport");
        }
        JSONObject self = accesses.get(manage.get(bearer));
        need(self != null && !self.getBoolean("revoked"), 401);
        switch (route) {
            case "POST desktop/logout": manage.remove(bearer); return OK;
            case "GET desktop/account": return o("username", "demo", "email", "demo@examplevpn.example", "createdAt", seed.get("createdAt"));
            case "GET dashboard": {
                JSONArray list = new JSONArray();
                for (JSONObject d : accesses.values()) list.put(view(d));
                return new JSONObject(seed, new String[]{"subscription", "notifications", "plans"}).put("accesses", list).put("orders", new JSONArray(orders.values())).put("connectUrl", TO + self.get("token"));
            }
            case "GET panel": return new JSONObject(seed, new String[]{"nodes", "devicePolicy", "preferences"});
            case "GET history": return seed.get("history");
            case "POST notifications/read": {
                JSONArray ids = b.getJSONArray("ids"), notes = seed.getJSONArray("notifications");
                for (int i = 0; i < notes.length(); i++) for (int j = 0; j < ids.length(); j++) if (ids.get(j).toString().equals(notes.getJSONObject(i).getString("id"))) notes.getJSONObject(i).put("read", true);
                return OK;
            }
            case "POST orders": {
                need(find("plans", b.optString("planId")) != null, 404);
                if (orders.containsKey(keyed.get(key))) return orders.get(keyed.get(key));
                orders.put(id, r = o("id", id, "planId", b.get("planId"), "quantity", b.optInt("quantity", 1), "status", "unpaid", "payment_url", "https://" + paymentHost + "/pay/" + id));
                if (!key.isEmpty()) keyed.put(key, id);
                event("ORDER_CREATED"); return r;
            }
            case "POST telegram/trial-link": case "POST telegram/link": return o("url", "https://" + botHost + "/ExampleBot?start=" + InstallationKeys.newSecret());
            case "POST accesses": {
                String kind = b.optString("kind", "device");
                need(kind.equals("device") || Set.of("socks", "mtproto").contains(kind) && find("nodes", b.optString("nodeId")) != null, 400);
                edit(r = access(b, kind), b); if (!kind.equals("device")) r.put("nodeId", b.getString("nodeId"));
                event("ACCESS_CREATED"); return view(r);
            }
            case "PATCH devices/policy": need(b.optBoolean("confirm"), 400); b.remove("confirm"); return merge(seed.getJSONObject("devicePolicy"), b);
            case "PATCH preferences": return merge(seed.getJSONObject("preferences"), b);
            case "PATCH profile":
                need(b.getInt("expectedVersion") == profile.getInt("version"), 409);
                for (String k : new String[]{"name", "selection", "protocol", "enabled", "routing", "settings"}) if (b.has(k)) profile.put(k, b.get(k));
                profile.put("version", profile.getInt("version") + 1); event("PROFILE_CHANGED");
                return profile;
            case "POST feedback": need(!b.optString("message").isBlank(), 400); return OK;
        }
        if (s.length == 3 && route.equals("POST orders/" + s[1] + "/check")) { need((r = orders.get(s[1])) != null, 404); return o("id", s[1], "status", r.get("status")); }
        String act = s[0].equals("accesses") && s.length <= 3 ? method + " " + (s.length == 3 ? s[2] : "") : "";
        need(Set.of("PATCH ", "GET connection", "POST revoke", "POST rotate").contains(act) && (r = accesses.get(s[1])) != null, 404);
        need(!r.getBoolean("revoked"), 410);
        String kind = r.getString("kind");
        Object host = kind.equals("device") ? null : find("nodes", r.getString("nodeId")).get("host");
        if (act.equals("GET connection")) return kind.equals("device") ? o("type", "VLESS", "url", r.getBoolean("enabled") ? TO + r.get("token") : "")
                : kind.equals("socks") ? o("type", "SOCKS5", "host", host, "port", 1080, "username", r.get("username"), "password", r.get("password"))
                : o("type", "MTProto", "host", host, "port", 443, "secret", r.get("secret"));
        if (act.equals("PATCH ")) edit(r, b);
        else { need(b.optBoolean("confirm"), 400); if (act.equals("POST revoke")) r.put("revoked", true); else secrets(r); }
        event("ACCESS_" + (s.length == 2 ? "EDITED" : s[2].toUpperCase(Locale.ROOT) + "D"));
        return view(r);
    }

    /** A subscription token's sing-box config (vless and hysteria2 locations), or its /info. */
    private Object config(String token, boolean info) throws Exception {
        JSONObject d = byToken(token);
        need(d != null, 404); need(!d.getBoolean("revoked"), 410); need(d.getBoolean("enabled"), 403);
        if (info) return o("name", d.get("name"), "status", "active", "expiresAt", d.opt("expiresAt"), "usage", 1288490188L, "quotaBytes", 107374182400L);
        return String.format("""
            {"outbounds":[{"type":"vless","tag":"Нидерланды","server":"nl.examplevpn.example","server_port":443,"uuid":"%s","flow":"xtls-rprx-vision","tls":{"enabled":true,"server_name":"www.example.com",\
            "utls":{"enabled":true,"fingerprint":"chrome"},"reality":{"enabled":true,"public_key":"%s","short_id":"f7d47078"}}},
            {"type":"hysteria2","tag":"Финляндия","server":"fi.examplevpn.example","server_port":443,"password":"%s","tls":{"enabled":true,"server_name":"fi.examplevpn.example"}},{"type":"direct","tag":"direct"}],
            "dns":{"servers":[{"type":"https","tag":"dns-remote","server":"1.1.1.1","detour":"SoltaVex"},{"type":"udp","tag":"dns-local","server":"8.8.8.8","detour":"direct"}],
            "rules":[{"domain_suffix":[".ru"],"action":"route","server":"dns-local"}],"final":"dns-remote","strategy":"ipv4_only"},
            "route":{"rules":[{"ip_is_private":true,"action":"route","outbound":"direct"}],"final":"SoltaVex"}}""", d.get("id"), hash("reality:nl"), hash("hysteria2:" + token));
    }

    private JSONObject pair(JSONObject b) throws Exception {
        JSONObject p = pairs.get(b.optString("id"));
        need(p != null && p.getString("secret").equals(b.optString("secret")), 410);
        return p;
    }

    /** A new access of the account; a device access gets its own subscription token. */
    private JSONObject access(JSONObject b, String kind) throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject d = o("id", id, "name", "Устройство", "kind", kind, "os", b.optString("os"), "enabled", true, "expiresAt", expiresAt, "revoked", false);
        edit(d, o("name", b.opt("name"))); secrets(d); accesses.put(id, d);
        return d;
    }

    private void secrets(JSONObject d) throws Exception {
        String kind = d.getString("kind");
        if (kind.equals("device")) d.put("token", InstallationKeys.newSecret());
        else if (kind.equals("socks")) d.put("username", "u" + d.getString("id").substring(0, 8)).put("password", InstallationKeys.newSecret());
        else d.put("secret", "dd" + UUID.randomUUID().toString().replace("-", ""));
    }

    private static void edit(JSONObject d, JSONObject b) throws Exception {
        String name = b.optString("name").trim();
        need(name.length() <= 64, 400);
        if (!name.isEmpty()) d.put("name", name);
        for (String k : new String[]{"os", "enabled", "expiresAt"}) if (b.has(k)) d.put(k, k.equals("enabled") ? b.getBoolean(k) : b.get(k));
    }

    private static void need(boolean ok, int code) throws Fail { if (!ok) throw new Fail(code); }

    private static JSONObject view(JSONObject d) throws Exception { return new JSONObject(d, new String[]{"id", "name", "kind", "os", "enabled", "expiresAt", "revoked", "nodeId"}); }

    private static JSONObject merge(JSONObject into, JSONObject from) throws Exception { for (Iterator<String> k = from.keys(); k.hasNext(); ) { String key = k.next(); into.put(key, from.get(key)); } return into; }

    private JSONObject find(String list, String id) throws Exception { JSONArray a = seed.getJSONArray(list); for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("id").equals(id)) return a.getJSONObject(i); return null; }

    private JSONObject byToken(String token) { for (JSONObject d : accesses.values()) if (token.equals(d.optString("token"))) return d; return null; }

    private void event(String type) throws Exception { seed.getJSONArray("history").put(o("id", UUID.randomUUID().toString(), "type", type, "at", now().toString())); }

    private static Instant now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS); }

    private static JSONObject o(Object... kv) throws Exception { JSONObject j = new JSONObject(); for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]); return j; }

    private static String hash(String text) throws Exception { return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8))); }
}
