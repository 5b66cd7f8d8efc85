/*
 * Fetches a VPN subscription from a fixed HTTPS host, checks its outbounds and turns it into a
 * sing-box configuration, with every request sent over a non-VPN network. The path runs from
 * refreshSubscription or requestApi to requestJson and executeRequest, which checks the host,
 * picks a network with findUsableNetwork and gets a client from clientForNetwork, then maps status
 * codes and caps the body size. buildLocationList validates outbounds before anything is saved,
 * and buildSingboxConfig later rebuilds a config from allowlisted fields with a selector and a
 * urltest group in front. The static httpClient and network fields are shared state, changed only
 * inside the synchronized clientForNetwork. The remaining static helpers handle status lines,
 * certificate pins, trie encoding, hex text and bounds checks.
 */
package subscription;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import buffers.Base64Alphabet;
import hex.HexDigits;
import httputil.UnreadableResponseBody;
import httputil.Util;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlin.time.DurationUnit;
import kotlin.time.DurationUnitKt;
import okhttp3.Call;
import okhttp3.CipherSuite;
import okhttp3.Handshake;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;
import okhttp3.internal.http.StatusLine;
import okio.Buffer;
import okio.ByteString;

import xyz.soltavex.android.App;
import xyz.soltavex.android.CodedException;
import xyz.soltavex.android.ProtectedSocketFactory;
import xyz.soltavex.android.TunnelService;

/**
 * Every member is static, so the fields below are shared by all callers in the process.
 */
public abstract class SubscriptionClient {
    /**
     * Client built for the network stored in the next field; clientForNetwork replaces it when the
     * network changes and evicts the old one's pooled connections.
     */
    public static OkHttpClient httpClient;
    /**
     * Network that httpClient was built for; clientForNetwork compares a new target against it
     * with equals to decide whether the cached client can be reused.
     */
    public static Network network;
    public static long lastNetworkChange;
    public static Method bindMethod;

    /**
     * Builds the API URL by appending relativePath unchanged to the fixed API base and returns the
     * parsed JSON object; with authorized set, the stored manage token is sent as a Bearer header
     * through executeRequest.
     */
    public static JSONObject requestApi(String relativePath, String method, JSONObject body, boolean authorized) throws Exception {
        String token = null;
        if (authorized) {
            JSONObject credential = App.instance.settings.read().optJSONObject("credential");
            // A missing credential object and an empty token are both rejected here, before any
            // network work starts.
            if (credential == null || credential.optString("manageToken").isEmpty()) throw new Exception("Для управления аккаунтом войдите через биллинг");
            token = credential.getString("manageToken");
        }
        return requestJson("https://sub.examplevpn.example/api/" + relativePath, method, body, token);
    }

    public static JSONArray buildLocationList(JSONObject config) throws Exception {
        List<String> locationTypes = Arrays.asList("vless","hysteria2");
        List<String> reservedTags = Arrays.asList("SoltaVex","direct","⚡ Автовыбор");
        JSONArray outbounds = config.getJSONArray("outbounds");
        // The auto-select entry is put first, so a valid result always starts with it. Its id
        // equals the urltest tag that buildSingboxConfig creates, which lets the selector pick
        // that group.
        JSONArray locations = new JSONArray().put(new JSONObject().put("id", "⚡ Автовыбор").put("label", "⚡ Автовыбор"));
        Set<String> tags = new HashSet<String>();
        // The cap counts every outbound, including types that the loop below skips.
        if (outbounds.length() > 100) throw new Exception("Слишком много локаций");
        for (int index = 0; index < outbounds.length(); index++) {
            JSONObject location = outbounds.getJSONObject(index);
            // Outbounds of any other type are skipped without checks and never become locations.
            if (!locationTypes.contains(location.optString("type"))) continue;
            String tag = location.getString("tag");
            JSONObject tls = location.getJSONObject("tls");
            // Any failed check rejects the whole config. For example, a vless outbound with tag
            // "DE", port 443 and tls.enabled true passes; a second "DE" fails because tags.add
            // returns false; port 0 fails, and so does tls.insecure true. A missing tls object
            // throws a JSONException from getJSONObject.
            if (tag.length() > 150 || reservedTags.contains(tag) || !tags.add(tag) || !tls.optBoolean("enabled") || tls.optBoolean("insecure") || location.getInt("server_port") < 1 || location.getInt("server_port") > 65535) throw new Exception("Небезопасная конфигурация локации");
            locations.put(new JSONObject().put("id", tag).put("label", tag));
        }
        // A length below 2 means only the auto-select entry is present, so no usable location was
        // found.
        if (locations.length() < 2) throw new Exception("Локации готовятся. Обновите через минуту.");
        return locations;
    }

    /**
     * Builds the sing-box config from allowlisted fields of the subscription config. It adds a
     * fixed tun inbound, a selector and urltest outbound pair, and a local Clash API on apiPort
     * guarded by apiSecret.
     */
    public static JSONObject buildSingboxConfig(JSONObject config, String location, int apiPort, String apiSecret) throws Exception {
        // Validation runs first, so an unsafe or empty config throws before any output is built.
        JSONArray locations = buildLocationList(config);
        JSONArray locationIds = new JSONArray();
        JSONArray locationTags = new JSONArray();
        boolean selectedLocationExists = false;
        for (int index = 0; index < locations.length(); index++) {
            String id = locations.getJSONObject(index).getString("id");
            locationIds.put(id);
            if (id.equals(location)) selectedLocationExists = true;
        }
        // An unknown or stale location falls back to auto-select rather than failing.
        if (!selectedLocationExists) location = "⚡ Автовыбор";
        JSONArray outbounds = config.getJSONArray("outbounds"), configuredLocations = new JSONArray();
        for (int index = 0; index < outbounds.length(); index++) {
            JSONObject source = outbounds.getJSONObject(index);
            // Uses the same type filter as buildLocationList, so every outbound copied here has
            // already passed its checks.
            if (!Arrays.asList("vless","hysteria2").contains(source.optString("type"))) continue;
            // Only the listed keys are carried over, and keys absent in the source stay absent;
            // other outbound settings are dropped.
            JSONObject outbound = copyFields(source, "type","tag","server","server_port","uuid","flow","password","up_mbps","down_mbps");
            if (source.has("obfs")) {
                JSONObject obfs = source.getJSONObject("obfs");
                outbound.put("obfs", copyFields(obfs, "type","password"));
            }
            JSONObject tls = copyFields(source.getJSONObject("tls"), "enabled","server_name","alpn");
            // The utls and reality sub-objects are copied only when present, and each is reduced
            // to the four listed keys.
            for (String opt : new String[]{"utls","reality"}) {
                if (source.getJSONObject("tls").has(opt)) tls.put(opt, copyFields(source.getJSONObject("tls").getJSONObject(opt), "enabled","fingerprint","public_key","short_id"));
            }
            outbound.put("tls", tls);
            configuredLocations.put(outbound);
            locationTags.put(outbound.getString("tag"));
        }
        JSONObject dns;
        // When the subscription has no dns section, the fixed default below is used: one DoH
        // server tagged sr-dns that goes out through the SoltaVex selector, with IPv4-only
        // resolution.
        if (config.has("dns")) dns = copyFields(config.getJSONObject("dns"), "servers","rules","final","strategy");
        else dns = new JSONObject("{\"servers\":[{\"type\":\"https\",\"tag\":\"sr-dns\",\"server\":\"1.1.1.1\",\"path\":\"/dns-query\",\"detour\":\"SoltaVex\"}],\"final\":\"sr-dns\",\"strategy\":\"ipv4_only\"}");
        JSONArray dnsServers = dns.getJSONArray("servers");
        JSONArray safeServers = new JSONArray();
        // The server count is checked on the source list before any copying.
        if (dnsServers.length() > 12) throw new Exception("Слишком много DNS-серверов");
        for (int index = 0; index < dnsServers.length(); ++index) {
            JSONObject source = dnsServers.getJSONObject(index);
            String type = source.getString("type");
            // An unsupported server type rejects the whole config instead of skipping that server.
            if (!Arrays.asList("https","udp","tcp","tls").contains(type)) throw new Exception("Неподдерживаемый DNS");
            JSONObject server = copyFields(source, "type","tag","server","server_port","path","detour","domain_resolver");
            if (source.has("tls")) server.put("tls", copyFields(source.getJSONObject("tls"), "enabled","server_name","alpn"));
            safeServers.put(server);
        }
        dns.put("servers", safeServers);
        JSONArray dnsRules = dns.optJSONArray("rules");
        if (dnsRules != null) {
            if (dnsRules.length() > 600) throw new Exception("Слишком много правил DNS");
            JSONArray safeRules = new JSONArray();
            // Each DNS rule is reduced to the listed keys; the values themselves are not checked.
            for (int index = 0; index < dnsRules.length(); ++index) safeRules.put(copyFields(dnsRules.getJSONObject(index), "domain","domain_suffix","query_type","action","server","disable_cache","rewrite_ttl"));
            dns.put("rules", safeRules);
        }
        JSONObject sourceRoute = config.optJSONObject("route");
        JSONArray sourceRules = (sourceRoute == null) ? null : sourceRoute.optJSONArray("rules");
        // Port-53 traffic is hijacked to the internal DNS by the first rule, ahead of every copied
        // rule.
        JSONArray routeRules = new JSONArray().put(new JSONObject().put("port", 53).put("action", "hijack-dns"));
        if (sourceRules != null) {
            List<String> protectedOutbounds = Arrays.asList("SoltaVex","direct");
            if (sourceRules.length() > 600) throw new Exception("Слишком много правил");
            for (int index = 0; index < sourceRules.length(); ++index) {
                JSONObject source = sourceRules.getJSONObject(index);
                // Rules that match by process name or path are dropped silently instead of
                // rejecting the config.
                if (source.has("process_name") || source.has("process_path")) continue;
                JSONObject rule = copyFields(source, "action","outbound","network","port","ip_is_private","ip_cidr","domain_suffix","domain","protocol");
                // The action must be one of the four listed, and an outbound, when given, must be
                // SoltaVex or direct; a rule with no outbound key passes the outbound check.
                if (!Arrays.asList("route","reject","sniff","hijack-dns").contains(rule.optString("action")) || (rule.has("outbound") && !protectedOutbounds.contains(rule.getString("outbound")))) throw new Exception("Неподдерживаемое правило");
                // port-53 hijack-dns is already the first route rule
                if (!"hijack-dns".equals(rule.optString("action"))) routeRules.put(rule);
            }
        }
        // The string round trip gives the selector its own array, separate from locationIds.
        JSONArray selectorOutbounds = new JSONArray(locationIds.toString());
        // The selector offers the auto-select id and every location tag, with the chosen location
        // as default. The urltest group lists only the real location tags and probes them every
        // 30s with a 100 ms tolerance.
        JSONArray generatedOutbounds = new JSONArray()
                .put(new JSONObject().put("type", "selector").put("tag", "SoltaVex").put("outbounds", selectorOutbounds).put("default", location).put("interrupt_exist_connections", false))
                .put(new JSONObject().put("type", "urltest").put("tag", "⚡ Автовыбор").put("outbounds", locationTags).put("url", "https://www.gstatic.com/generate_204").put("interval", "30s").put("tolerance", 100).put("interrupt_exist_connections", false));
        // The location outbounds follow the two group outbounds, and direct is added last.
        for (int index = 0; index < configuredLocations.length(); ++index) generatedOutbounds.put(configuredLocations.get(index));
        generatedOutbounds.put(new JSONObject().put("type", "direct").put("tag", "direct"));
        // Traffic that no rule matches goes direct only when the source route's final is exactly
        // "direct"; a missing route or any other value sends it to SoltaVex.
        String finalOutbound = "direct".equals(sourceRoute == null ? "" : sourceRoute.optString("final")) ? "direct" : "SoltaVex";
        return new JSONObject()
                .put("log", new JSONObject().put("disabled", true))
                .put("dns", dns)
                .put("inbounds", new JSONArray().put(new JSONObject("{\"type\":\"tun\",\"tag\":\"tun-in\",\"address\":[\"172.30.77.1/30\",\"fdfe:77::1/126\"],\"mtu\":1400,\"auto_route\":true,\"strict_route\":true,\"stack\":\"mixed\"}")))
                .put("outbounds", generatedOutbounds)
                .put("route", new JSONObject().put("auto_detect_interface", true).put("default_domain_resolver", dns.optString("final", "sr-dns")).put("rules", routeRules).put("final", finalOutbound))
                .put("experimental", new JSONObject().put("clash_api", new JSONObject().put("external_controller", "127.0.0.1:" + apiPort).put("secret", apiSecret).put("access_control_allow_origin", new JSONArray()).put("access_control_allow_private_network", false)));
    }

    /**
     * Converts through java.util.concurrent.TimeUnit, which truncates and saturates at Long
     * bounds; for example 1500 milliseconds to seconds gives 1.
     */
    public static final long convertDuration(long duration, DurationUnit sourceUnit, DurationUnit targetUnit) { Intrinsics.checkNotNullParameter(sourceUnit, "sourceUnit"); Intrinsics.checkNotNullParameter(targetUnit, "targetUnit"); return DurationUnitKt.toTimeUnit(targetUnit).convert(duration, DurationUnitKt.toTimeUnit(sourceUnit)); }

    /**
     * Builds a new object that holds only those keys from source that exist there; unlisted keys
     * are dropped and missing ones are not created.
     */
    public static JSONObject copyFields(JSONObject source, String... keys) throws JSONException { JSONObject result = new JSONObject(); for (String key : keys) if (source.has(key)) result.put(key, source.get(key)); return result; }

    /**
     * With ignoreCase, both the upper-case and the lower-case forms are compared, which catches
     * characters whose upper forms differ but whose lower forms match.
     */
    public static final boolean charsEqual(char c, char other, boolean ignoreCase) { if (c == other) return true; if (!ignoreCase) return false; char upper1 = Character.toUpperCase(c); char upper2 = Character.toUpperCase(other); return upper1 == upper2 || Character.toLowerCase(upper1) == Character.toLowerCase(upper2); }

    /**
     * Builds an OkHttp Handshake from a finished SSL session and rejects the null cipher suite and
     * the NONE protocol that an unfinished session reports.
     */
    public static Handshake handshakeFromSession(SSLSession session) throws IOException {
        String cipherSuite = session.getCipherSuite();
        if (cipherSuite == null) throw new IllegalStateException("cipherSuite == null");
        // A null cipher suite name is treated as an I/O failure, not as a state error.
        if (cipherSuite.equals("TLS_NULL_WITH_NULL_NULL") || cipherSuite.equals("SSL_NULL_WITH_NULL_NULL")) throw new IOException("cipherSuite == ".concat(cipherSuite));
        CipherSuite suite = CipherSuite.forJavaName(cipherSuite);
        String protocol = session.getProtocol();
        if (protocol == null) throw new IllegalStateException("tlsVersion == null");
        if ("NONE".equals(protocol)) throw new IOException("tlsVersion == NONE");
        TlsVersion tlsVersion = TlsVersion.forJavaName(protocol);
        List<Certificate> peerCertificates;
        try {
            // An unverified peer does not fail the call; the handshake then reports an empty peer
            // certificate list.
            peerCertificates = Util.immutableListOf(session.getPeerCertificates());
        } catch (SSLPeerUnverifiedException e) {
            peerCertificates = CollectionsKt.emptyList();
        }
        List<Certificate> peerCertificatesCopy = peerCertificates;
        // The supplier returns the list captured above, so reading the peer certificates later
        // does not touch the session again.
        return new Handshake(tlsVersion, suite, Util.immutableListOf(session.getLocalCertificates()), () -> peerCertificatesCopy);
    }

    /**
     * Returns the last element reached by stepping from start towards end. For step 3: 1..10 gives
     * 10 (1, 4, 7, 10) and 0..10 gives 9. For step -3, 10..0 gives 1. A step of zero throws, and
     * an empty range returns end.
     */
    public static final int progressionLast(int start, int end, int step) { if (step > 0) { if (start >= end) return end; int endMod = end % step; if (endMod < 0) endMod += step; int startMod = start % step; if (startMod < 0) startMod += step; int difference = (endMod - startMod) % step; if (difference < 0) difference += step; return end - difference; } if (step >= 0) throw new IllegalArgumentException("Step is zero."); if (start <= end) return end; int negatedStep = -step; int startMod = start % negatedStep; if (startMod < 0) startMod += negatedStep; int endMod = end % negatedStep; if (endMod < 0) endMod += negatedStep; int difference = (startMod - endMod) % negatedStep; if (difference < 0) difference += negatedStep; return end + difference; }

    /**
     * Returns false for the listed hop-by-hop header names, compared case-insensitively, so
     * "transfer-encoding" gives false and "Content-Type" gives true.
     */
    public static boolean isEndToEndHeader(String name) { return !"Connection".equalsIgnoreCase(name) && !"Keep-Alive".equalsIgnoreCase(name) && !"Proxy-Authenticate".equalsIgnoreCase(name) && !"Proxy-Authorization".equalsIgnoreCase(name) && !"TE".equalsIgnoreCase(name) && !"Trailers".equalsIgnoreCase(name) && !"Transfer-Encoding".equalsIgnoreCase(name) && !"Upgrade".equalsIgnoreCase(name); }

    /**
     * Caps the body at 4 MiB (4194304 bytes) and decodes it as UTF-8. A body that is not a JSON
     * object makes the JSONObject constructor throw.
     */
    public static JSONObject requestJson(String url, String method, JSONObject body, String token) throws Exception { return new JSONObject(new String(executeRequest(url, method, body, token, 4 * 1024 * 1024), StandardCharsets.UTF_8)); }

    /**
     * Returns an immutable list holding exactly one element.
     */
    public static List singletonList(Object value) { List singletonList = Collections.singletonList(value); Intrinsics.checkNotNullExpressionValue(singletonList, "singletonList(...)"); return singletonList; }

    /**
     * Downloads the sing-box config for the stored subscription and saves it only after
     * buildLocationList accepts it, then fetches optional account info and records an event.
     */
    public static void refreshSubscription() throws Exception {
        App app = App.instance;
        JSONObject subscription = app.settings.read().optJSONObject("credential");
        if (subscription == null) throw new Exception("Сначала войдите или добавьте подписку");
        // The stored URL is checked and rewritten to the canonical host before it is used, so a
        // tampered setting cannot redirect the request.
        String subscriptionUrl = validateSubscriptionUrl(subscription.getString("url"));
        try {
            JSONObject remote = requestJson(subscriptionUrl + "?client=singbox", "GET", null, null);
            // Building the location list before put means a rejected config never replaces the
            // saved one.
            JSONArray locations = buildLocationList(remote);
            app.settings.put("remote", remote);
            app.locations = locations;
            // A failed info request is ignored, so the refresh still succeeds without it.
            try { app.settings.put("info", requestJson(subscriptionUrl + "/info", "GET", null, null));} catch (Exception ignored) {}
            app.addEvent("SUBSCRIPTION_REFRESHED");
        } catch (CodedException e) {
            // On 403 or 410 the tunnel is stopped and the saved config and locations are cleared
            // before rethrowing; other coded errors leave the saved state as it is.
            if (e.code == 403 || e.code == 410) { TunnelService.stopService(); app.settings.put("remote", null); app.locations = new JSONArray(); }
            throw e;
        }
    }

    /**
     * Parses an HTTP/1.0, HTTP/1.1, ICY or SOURCETABLE status line into protocol, three-digit code
     * and message. For example, "HTTP/1.1 200 OK" gives HTTP_1_1, 200 and "OK".
     */
    public static StatusLine parseStatusLine(String statusLine) throws ProtocolException {
        Intrinsics.checkNotNullParameter(statusLine, "statusLine");
        boolean http1 = StringsKt.startsWith(statusLine, "HTTP/1.", false);
        Protocol protocol = Protocol.HTTP_1_0;
        int codeStart;
        if (http1) {
            codeStart = 9;
            // The code starts at index 9, so a space must sit at index 8, right after "HTTP/1.x".
            if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') throw new ProtocolException("Unexpected status line: ".concat(statusLine));
            // Index 7 holds the minor version digit: 0 keeps HTTP_1_0, 1 gives HTTP_1_1, and
            // anything else throws.
            int minorVersion = statusLine.charAt(7) - '0';
            if (minorVersion != 0) {
                if (minorVersion != 1) throw new ProtocolException("Unexpected status line: ".concat(statusLine));
                protocol = Protocol.HTTP_1_1;
            }
        } else if (StringsKt.startsWith(statusLine, "ICY ", false)) {
            codeStart = 4;
        } else {
            // SOURCETABLE lines are reported as HTTP_1_1 with the code after the 12-character
            // prefix, while ICY lines keep HTTP_1_0.
            if (!StringsKt.startsWith(statusLine, "SOURCETABLE ", false)) throw new ProtocolException("Unexpected status line: ".concat(statusLine));
            codeStart = 12;
            protocol = Protocol.HTTP_1_1;
        }
        int codeEnd = codeStart + 3;
        // A line shorter than prefix plus three code characters is rejected before the substring
        // call.
        if (statusLine.length() < codeEnd) throw new ProtocolException("Unexpected status line: ".concat(statusLine));
        String codeText = statusLine.substring(codeStart, codeEnd);
        Intrinsics.checkNotNullExpressionValue(codeText, "substring(...)");
        // Radix 10 lies in the accepted range, so this check passes.
        checkRadix(10);
        // decimal parse of the code; a lone sign, a non-digit or an overflow leaves it null
        Integer code = null;
        int length = codeText.length();
        parse:
        if (length != 0) {
            int result = 0;
            char firstChar = codeText.charAt(0);
            // Digits are added as negative values so that Integer.MIN_VALUE can be reached. The
            // limit is -Integer.MAX_VALUE for positive input and Integer.MIN_VALUE after a leading
            // minus.
            int limit = -Integer.MAX_VALUE;
            int start;
            boolean negative;
            if (Intrinsics.compare(firstChar, '0') < 0) {
                start = 1;
                if (length == 1) break parse;
                if (firstChar == '+') {
                    negative = false;
                } else if (firstChar == '-') {
                    limit = Integer.MIN_VALUE;
                    negative = true;
                } else {
                    break parse;
                }
            } else {
                start = 0;
                negative = false;
            }
            // This equals Integer.MIN_VALUE / 36, truncated; the exact limit / 10 is computed only
            // once result falls below it. For "200", result moves from 0 to -2 to -20 to -200.
            final int limitForMaxRadix = -59652323;
            int limitBeforeMultiply = limitForMaxRadix;
            for (int index = start; index < length; index++) {
                int digit = Character.digit((int) codeText.charAt(index), 10);
                if (digit < 0) break parse;
                if (result < limitBeforeMultiply) {
                    if (limitBeforeMultiply != limitForMaxRadix) break parse;
                    limitBeforeMultiply = limit / 10;
                    if (result < limitBeforeMultiply) break parse;
                }
                result *= 10;
                // Stops when subtracting the digit would go below limit, which would overflow.
                if (result < limit + digit) break parse;
                result -= digit;
            }
            // Turns the negative sum back to the value, so -200 becomes 200 for positive input.
            code = negative ? result : -result;
        }
        if (code == null) throw new ProtocolException("Unexpected status line: ".concat(statusLine));
        String message;
        // Text after the code must be separated from it by a single space, which is skipped; a
        // line that ends right after the code gets an empty message.
        if (statusLine.length() > codeEnd) {
            if (statusLine.charAt(codeEnd) != ' ') throw new ProtocolException("Unexpected status line: ".concat(statusLine));
            message = statusLine.substring(codeStart + 4);
            Intrinsics.checkNotNullExpressionValue(message, "substring(...)");
        } else {
            message = "";
        }
        return new StatusLine(protocol, code, message);
    }

    /**
     * Hashes the public key's encoded bytes with SHA-256 and Base64-encodes them through the map
     * table after "sha256/". A 32-byte digest gives ten full 3-byte groups (40 characters) plus a
     * 2-byte tail, written as three characters and one '=' (61), so 44 characters in all.
     */
    public static String certificatePin(X509Certificate certificate) throws NoSuchAlgorithmException { StringBuilder builder = new StringBuilder("sha256/"); byte[] encoded = certificate.getPublicKey().getEncoded(); Intrinsics.checkNotNullExpressionValue(encoded, "getEncoded(...)"); int length = encoded.length; long encodedLength = encoded.length; checkOffsetAndCount(encodedLength, 0, length); byte[] keyBytes = ArraysKt.copyOfRange(encoded, 0, length); ByteString publicKey = new ByteString(keyBytes); MessageDigest messageDigest = MessageDigest.getInstance("SHA-256"); messageDigest.update(keyBytes, 0, publicKey.size()); byte[] digest = messageDigest.digest(); Intrinsics.checkNotNull(digest); byte[] map = Base64Alphabet.BASE64; Intrinsics.checkNotNullParameter(map, "map"); byte[] encodedChars = new byte[((digest.length + 2) / 3) * 4]; int fullLength = digest.length - (digest.length % 3); int position = 0; int i = 0; while (position < fullLength) { byte b = digest[position]; byte b2 = digest[position + 1]; position += 3; byte b3 = digest[position - 1]; encodedChars[i] = map[(b & 255) >> 2]; encodedChars[i + 1] = map[((b & 3) << 4) | ((b2 & 255) >> 4)]; encodedChars[i + 2] = map[((b2 & 15) << 2) | ((b3 & 255) >> 6)]; encodedChars[i + 3] = map[b3 & 63]; i += 4; } int remainder = digest.length - fullLength; if (remainder == 1) { byte b4 = digest[position]; encodedChars[i] = map[(b4 & 255) >> 2]; encodedChars[i + 1] = map[(b4 & 3) << 4]; encodedChars[i + 2] = 61; encodedChars[i + 3] = 61; } else if (remainder == 2) { byte b5 = digest[position]; byte b6 = digest[position + 1]; encodedChars[i] = map[(b5 & 255) >> 2]; encodedChars[i + 1] = map[((b5 & 3) << 4) | ((b6 & 255) >> 4)]; encodedChars[i + 2] = map[(b6 & 15) << 2]; encodedChars[i + 3] = 61; } Charset charset = Charsets.UTF_8; return builder.append(new String(encodedChars, charset)).toString(); }

    /**
     * Returns a copy of the response whose body is an UnreadableResponseBody with the original
     * content type and length; the original body is neither read nor closed here.
     */
    public static final Response bufferResponseBody(Response response) { Intrinsics.checkNotNullParameter(response, "<this>"); Response.Builder builder = response.newBuilder(); ResponseBody body = response.body(); builder.body(new UnreadableResponseBody(body.contentType(), body.contentLength())); return builder.build(); }

    /**
     * Accepts only HTTPS links on the two subscription hosts with no user info and no explicit
     * port, and a path of "/to/" followed by exactly 43 characters from A-Z, a-z, 0-9, '_' and
     * '-'.
     */
    public static String validateSubscriptionUrl(String url) throws Exception {
        // The 500-character limit is checked on the untrimmed input.
        if (url == null || url.length() > 500) throw new Exception("Вставьте ссылку ExampleVPN");
        URI uri = new URI(url.trim());
        if (!"https".equals(uri.getScheme()) || uri.getRawUserInfo() != null || uri.getPort() != -1 || (!"sub.examplevpn.example".equals(uri.getHost()) && !"connect.examplevpn.example".equals(uri.getHost())) || !uri.getRawPath().matches("/to/[A-Za-z0-9_-]{43}")) throw new Exception("Нужна HTTPS-ссылка подписки ExampleVPN");
        // Only the raw path is kept, so any query or fragment is dropped and a link on the connect
        // host is rewritten to the sub host with the same path.
        return "https://sub.examplevpn.example" + uri.getRawPath();
    }

    /**
     * Writes the int as unsigned hex, eight nibbles from most to least significant, mapped through
     * HexDigits.CHARS. Leading '0' characters are then removed, so the result has between 1 and 8
     * characters.
     */
    public static final String toHex(int value) {
        int start = 0;
        if (value == 0) return "0";
        char[] digits = HexDigits.CHARS;
        // Each entry takes four bits: shift 28 gives the top nibble and value & 15 the lowest, so
        // 0x1000 yields nibbles 0,0,0,0,1,0,0,0.
        char[] chars = {digits[(value >> 28) & 15], digits[(value >> 24) & 15], digits[(value >> 20) & 15], digits[(value >> 16) & 15], digits[(value >> 12) & 15], digits[(value >> 8) & 15], digits[(value >> 4) & 15], digits[value & 15]};
        while (start < 8 && chars[start] == '0') start++;
        if (start < 0) throw new IndexOutOfBoundsException("startIndex: " + start + ", endIndex: 8, size: 8");
        if (start > 8) throw new IllegalArgumentException("startIndex: " + start + " > endIndex: 8");
        return new String(chars, start, 8 - start);
    }

    /**
     * Picks a network that is not a VPN and has internet capability. It prefers the active
     * network, then any validated one, then the last unvalidated match, and returns null when none
     * exists.
     */
    public static Network findUsableNetwork(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network active = cm.getActiveNetwork();
        NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
        // The active network is taken as soon as it qualifies, even without the validated
        // capability.
        if (caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return active;
        Network fallback = null;
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities c = network == null ? null : cm.getNetworkCapabilities(network);
            if (c != null && !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                // The first validated match ends the scan at once.
                if (cm.getNetworkCapabilities(network).hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return network;
                fallback = network;
            }
        }
        // Holds the last qualifying unvalidated network, or null when nothing qualified.
        return fallback;
    }

    /**
     * Only lower-case hex in the 8-4-4-4-12 layout passes, so upper-case letters or braces are
     * rejected.
     */
    public static void validateUuid(String id) throws Exception { if (!id.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) throw new Exception("Некорректный идентификатор"); }


    /**
     * Compares byteCount bytes of data starting at offset with other starting at otherOffset. Only
     * the arrays' own bounds checks apply.
     */
    public static final boolean rangeEquals(int offset, int otherOffset, int byteCount, byte[] data, byte[] other) {
        Intrinsics.checkNotNullParameter(data, "a");
        Intrinsics.checkNotNullParameter(other, "b");
        // Returns false at the first difference; a byteCount of 0 returns true without touching
        // the arrays.
        for (int index = 0; index < byteCount; index++) {
            if (data[index + offset] != other[index + otherOffset]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends one request to the subscription host and returns the raw body bytes. Error statuses
     * become CodedException, and the body is limited to maxBytes both by its declared length and
     * while it is read.
     */
    public static byte[] executeRequest(String url, String method, JSONObject body, String token, int maxBytes) throws Exception {
        URI uri = new URI(url);
        // Only plain HTTPS to the sub host on the default port passes, whatever URL the caller
        // builds.
        if (!"https".equals(uri.getScheme()) || !"sub.examplevpn.example".equals(uri.getHost()) || uri.getUserInfo() != null || uri.getPort() != -1) {
            throw new Exception("Запрещённый адрес сервера");
        }
        // Without a non-VPN network the request fails here, before any client is built.
        Network usableNetwork = findUsableNetwork(App.instance);
        if (usableNetwork == null) {
            throw new Exception("Нет подключения к интернету");
        }
        Request.Builder b = new Request.Builder();
        b.url(uri.toString());
        b.header("User-Agent", "ExampleVPN-Android/0.1.0");
        b.header("Accept", "application/json");

        RequestBody requestBody = null;


        // The JSON body is encoded with the charset named in the media type. For this media type
        // that is UTF-8, so the fallback block below does not change it.
        if (body != null) {
            String json = body.toString();
            MediaType mediaType = MediaType.get("application/json; charset=utf-8");
            Intrinsics.checkNotNullParameter(json, "<this>");
            String charsetName = mediaType.parameter("charset");
            Charset charset;
            if (charsetName != null) {
                try {
                    charset = Charset.forName(charsetName);
                } catch (IllegalArgumentException e) {
                    charset = null;
                }
            } else {
                charset = null;
            }
            // When the charset is missing or unknown, UTF-8 is used and appended to the media
            // type; if that media type cannot be parsed, the body is sent without one.
            if (charset == null) {
                charset = Charsets.UTF_8;
                MediaType withCharset = null;
                try {
                    withCharset = MediaType.get(mediaType + "; charset=utf-8");
                } catch (IllegalArgumentException e) {
                }
                mediaType = withCharset;
            }
            byte[] content = json.getBytes(charset);
            checkOffsetAndCount(content.length, 0, content.length);
            requestBody = RequestBody.create(content, mediaType, 0, content.length);
        }
        // requestBody stays null when body is null, which is the form used for GET.
        b.method(method, requestBody);
        // An empty token is treated like none, so no Authorization header is sent.
        if (token != null && !token.isEmpty()) {
            b.header("Authorization", "Bearer " + token);
        }

        // The client is reused while the network stays the same.
        OkHttpClient client = clientForNetwork(usableNetwork);
        Request request = b.build();

            Call call = client.newCall(request);

            // The try-with-resources closes the response on every path, including the thrown
            // status errors.
            try (Response response = call.execute()) {
                int code = response.code();
                // These codes become CodedException so callers can act on them. refreshSubscription
                // clears the subscription on 403 and 410.
                if (code == 401) throw new CodedException(code, "Вход истёк. Войдите через биллинг заново.");
                if (code == 403 || code == 410) throw new CodedException(code, "Доступ отключён или срок подписки истёк.");
                if (code == 409) throw new CodedException(code, "Данные изменились. Обновите аккаунт и повторите.");
                if (code == 429) throw new CodedException(code, "Слишком много запросов. Подождите минуту.");
                // Because the client does not follow redirects, a 3xx reply also ends up here as a
                // CodedException with its code.
                if (code < 200 || code >= 300) throw new CodedException(code, "Сервер временно недоступен (" + code + ").");

                ResponseBody responseBody = response.body();
                // A content length of -1, meaning unknown, passes this check and is limited by the
                // read loop below.
                if (responseBody == null || responseBody.contentLength() > maxBytes) {
                    throw new Exception("Некорректный размер ответа");
                }

                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = responseBody.source().inputStream()) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Fails once the next chunk would push the total past maxBytes, so at most
                        // maxBytes bytes are held.
                        if (output.size() + read > maxBytes) {
                            throw new Exception("Слишком большой ответ сервера");
                        }
                        output.write(buffer, 0, read);
                    }
                }
                return output.toByteArray();
            }

    }

    // Writes the trie node for byteStrings[fromIndex, toIndex) into node; child nodes go to a separate buffer appended afterwards.
    public static void buildTrieRecursive(long nodeOffset, Buffer node, int byteStringOffset, ArrayList<ByteString> byteStrings, int fromIndex, int toIndex, ArrayList<Integer> indexes) throws IOException {
        // The range must be non-empty, and every string in it must be at least byteStringOffset
        // long. Equal bytes at the offset must be adjacent, as in sorted input, because choices
        // are counted by changes between neighbours.
        if (fromIndex >= toIndex) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        for (int index = fromIndex; index < toIndex; index++) {
            if (byteStrings.get(index).size() < byteStringOffset) {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }
        ByteString from = byteStrings.get(fromIndex);
        ByteString to = byteStrings.get(toIndex - 1);
        int prefixIndex;
        // A string that ends exactly at the offset becomes this node's prefix result and is
        // removed from the range.
        if (byteStringOffset == from.size()) {
            prefixIndex = indexes.get(fromIndex);
            fromIndex++;
            from = byteStrings.get(fromIndex);
        } else {
            prefixIndex = -1;
        }
        // If the first and last strings differ at this offset, a select node is written. Otherwise
        // all strings share that byte and a scan node follows the common run.
        if (from.getByte(byteStringOffset) != to.getByte(byteStringOffset)) {
            int selectChoiceCount = 1;
            for (int index = fromIndex + 1; index < toIndex; index++) {
                if (byteStrings.get(index - 1).getByte(byteStringOffset) != byteStrings.get(index).getByte(byteStringOffset)) {
                    selectChoiceCount++;
                }
            }
            // Offsets count 4-byte ints. Children start after this node's two header ints, its
            // choice bytes and one target per choice.
            long childNodesOffset = node.size() / 4 + nodeOffset + 2 + selectChoiceCount * 2;
            node.writeInt(selectChoiceCount);
            node.writeInt(prefixIndex);
            for (int index = fromIndex; index < toIndex; index++) {
                byte rangeByte = byteStrings.get(index).getByte(byteStringOffset);
                if (index == fromIndex || rangeByte != byteStrings.get(index - 1).getByte(byteStringOffset)) {
                    node.writeInt(rangeByte & 0xff);
                }
            }
            Buffer childNodes = new Buffer();
            int rangeEnd;
            for (int rangeStart = fromIndex; rangeStart < toIndex; rangeStart = rangeEnd) {
                byte rangeByte = byteStrings.get(rangeStart).getByte(byteStringOffset);
                int next = rangeEnd = rangeStart + 1;
                while (true) {
                    if (rangeEnd >= toIndex) {
                        rangeEnd = toIndex;
                        break;
                    }
                    if (rangeByte != byteStrings.get(rangeEnd).getByte(byteStringOffset)) {
                        break;
                    }
                    rangeEnd++;
                }
                // A single string that ends right after this byte stores its result index
                // directly; otherwise the negated child offset is stored and the child is built.
                if (next == rangeEnd && byteStringOffset + 1 == byteStrings.get(rangeStart).size()) {
                    node.writeInt(indexes.get(rangeStart));
                } else {
                    node.writeInt((int) (childNodes.size() / 4 + childNodesOffset) * -1);
                    buildTrieRecursive(childNodesOffset, childNodes, byteStringOffset + 1, byteStrings, rangeStart, rangeEnd, indexes);
                }
            }
            node.writeAll(childNodes);
            return;
        }
        int min = Math.min(from.size(), to.size());
        int scanByteCount = 0;
        for (int index = byteStringOffset; index < min && from.getByte(index) == to.getByte(index); index++) {
            scanByteCount++;
        }
        // A scan node holds two header ints, its scanByteCount bytes and one target. For "ab" and
        // "ac" at offset 0 it writes -1, prefix, 97 and a pointer to int 4, where a select node on
        // 'b' and 'c' begins.
        long childNodesOffset = node.size() / 4 + nodeOffset + 2 + scanByteCount + 1L;
        node.writeInt(-scanByteCount);
        node.writeInt(prefixIndex);
        int end = byteStringOffset + scanByteCount;
        for (int index = byteStringOffset; index < end; index++) {
            node.writeInt(from.getByte(index) & 0xff);
        }
        // With one string left, the scanned run must reach its end, and its index becomes the
        // target.
        if (fromIndex + 1 == toIndex) {
            if (end != byteStrings.get(fromIndex).size()) {
                throw new IllegalStateException("Check failed.");
            }
            node.writeInt(indexes.get(fromIndex));
            return;
        }
        Buffer childNodes = new Buffer();
        // The children buffer is still empty here, so the pointer is just the negated
        // childNodesOffset.
        node.writeInt((int) (childNodes.size() / 4 + childNodesOffset) * -1);
        buildTrieRecursive(childNodesOffset, childNodes, end, byteStrings, fromIndex, toIndex, indexes);
        node.writeAll(childNodes);
    }

    /**
     * OR-ing offset and byteCount tests both for negativity at once, and size - offset avoids the
     * overflow that offset + byteCount could hit. For example, size 10, offset 4 and byteCount 7
     * throws because only 6 bytes remain.
     */
    public static final void checkOffsetAndCount(long size, long offset, long byteCount) {
        if ((offset | byteCount) < 0L || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
        }
    }

    /**
     * Accepts radixes 2 to 36 inclusive and throws for any other value.
     */
    public static void checkRadix(int radix) {
        if (2 > radix || radix >= 37) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new IntRange(2, 36));
        }
    }

    /**
     * Bounds are checked before order, so fromIndex -1 gives IndexOutOfBoundsException even when
     * it exceeds toIndex.
     */
    public static void checkRangeIndexes(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    /**
     * Synchronized so that concurrent requests share one client and never build two at once for
     * the same network.
     */
    public static synchronized OkHttpClient clientForNetwork(Network target) throws KeyStoreException, NoSuchAlgorithmException {
        if (target.equals(network)) {
            OkHttpClient cached = httpClient;
            if (cached != null) {
                return cached;
            }
        }
        OkHttpClient previous = httpClient;
        if (previous != null) {
            // Pooled connections were opened on the old network, so they are dropped before
            // switching.
            previous.connectionPool().evictAll();
        }
        network = target;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.socketFactory(new ProtectedSocketFactory(target));
        // Host names are looked up on the same network as the sockets.
        builder.dns(hostname -> Arrays.asList(target.getAllByName(hostname)));
        // Traffic goes straight to the host, bypassing any system proxy.
        builder.proxy(Proxy.NO_PROXY);
        // Redirects are not followed, so a response can never come from a host other than the one
        // executeRequest checked.
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        // A failed connection is not retried, so each call makes a single attempt.
        builder.retryOnConnectionFailure(false);
        TimeUnit unit = TimeUnit.SECONDS;
        // Connect and read are limited to 12 and 20 seconds, and the whole call, including the
        // body, to 35 seconds.
        builder.connectTimeout(12L, unit);
        builder.readTimeout(20L, unit);
        builder.callTimeout(35L, unit);
        return httpClient = new OkHttpClient(builder);
    }

}
