/*
 * Tests SubscriptionClient's handling of subscription configs and links. buildSingboxConfig turns
 * the fixture into a config with a selector and an auto-test group in front of the locations, a
 * tun inbound and a local controller, and refuses unsafe or oversized input with fixed messages.
 * validateSubscriptionUrl and validateUuid check user input. Most cases edit a fresh copy of GOOD
 * and expect one exact error message.
 */
package subscription;

import static org.junit.Assert.*;
import static subscription.SubscriptionClient.*;
import org.json.*;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class SubscriptionClientTest {
    // the "x" keys (at ~) must not pass
    static final String RAW = "{'outbounds':[{'type':'vless','tag':'NL','server':'n1','server_port':443,'uuid':'u1','flow':'v'~,'tls':{'enabled':true,'server_name':'s1'~,"
        + "'reality':{'enabled':true,'public_key':'PK','short_id':'ab'~}}},{'type':'vless','tag':'FI','server':'n2','server_port':443,'uuid':'u2',"
        + "'tls':{'enabled':true,'server_name':'s2','alpn':'h2'}},{'type':'hysteria2','tag':'DE','server':'n3','server_port':8443,'password':'p','obfs':{'type':'o','password':'o'~},'tls':{'enabled':true}},"
        + "{'type':'direct','tag':'x'}],'dns':{'servers':[{'type':'https','tag':'d','server':'1.1.1.1'~}],'rules':[{'domain':['a'],'server':'d'~}],'final':'d'~},'route':{'rules':["
        + "{'process_name':['p']},{'action':'hijack-dns'},{'action':'route','outbound':'direct','ip_is_private':true~}],'final':'direct'}}";
    /**
     * GOOD adds 'x':1 at every ~ mark and CLEAN adds nothing, so when a built section equals its
     * CLEAN counterpart, the extra keys were dropped.
     */
    public static final String GOOD = q(RAW.replace("~", ",'x':1")), CLEAN = q(RAW.replace("~", ""));
    /**
     * The token in SUB is 43 characters long: 21 letters, then '-_', then ten 'z9' pairs.
     */
    static final String AUTO = "⚡ Автовыбор", SUB = "https://sub.examplevpn.example/to/" + "A".repeat(21) + "-_" + "z9".repeat(10), UNSAFE = "Небезопасная конфигурация локации";
    public interface Edit { void on(JSONObject c) throws Exception; }
    public static String q(String s) { return s.replace('\'', '"'); }
    /**
     * Joins the values with single spaces through String.valueOf, so a null shows up as "null" and
     * one assertEquals can check several values at once.
     */
    public static String j(Object... values) { var s = new java.util.StringJoiner(" "); for (var v : values) s.add(String.valueOf(v)); return s.toString(); }
    // "IAE: message" for IllegalArgumentException
    public static String err(ThrowingRunnable r) { var t = assertThrows(Throwable.class, r); return t.getClass().getSimpleName().replaceAll("[a-z]", "") + ": " + t.getMessage(); }
    /**
     * "dns.rules" reads c.dns.rules, while "outbounds" reads c.outbounds; only the first and last
     * parts of a path are used.
     */
    static JSONArray arr(JSONObject c, String path) throws Exception { var p = path.split("[.]"); return (p.length > 1 ? c.getJSONObject(p[0]) : c).getJSONArray(p[p.length - 1]); }
    static JSONObject get(JSONObject c, String path, int i) throws Exception { return arr(c, path).getJSONObject(i); }
    /**
     * Appends n copies of the array's last element, so the array grows by n; "outbounds" with n 96
     * goes from 4 entries to 100.
     */
    static void fill(JSONObject c, String path, int n) throws Exception { var a = arr(c, path); for (int i = 0; i < n; i++) a.put(a.get(a.length() - 1)); }
    static JSONObject build(String location, JSONObject c) throws Exception { return buildSingboxConfig(c, location, 9090, "sec"); }
    /**
     * Applies the edit to a fresh GOOD copy, then expects building for NL to throw with exactly
     * this message.
     */
    static void refused(String message, Edit edit) throws Exception { var c = new JSONObject(GOOD); edit.on(c); assertEquals(message, assertThrows(Exception.class, () -> build("NL", c)).getMessage()); }
    // path filled to its limit builds, one more is refused
    static void limit(String message, String path, int n) throws Exception { var c = new JSONObject(GOOD); fill(c, path, n); build("NL", c); refused(message, x -> fill(x, path, n + 1)); }

    @Test public void goodConfig() throws Exception {
        // The selector comes first and the auto group second, both placed ahead of the
        // subscription's own outbounds.
        var c = build("DE", new JSONObject(GOOD)); var clean = new JSONObject(CLEAN); var o = c.getJSONArray("outbounds"); var sel = o.getJSONObject(0); var auto = o.getJSONObject(1);
        assertEquals(q("DE selector ['" + AUTO + "','NL','FI','DE'] DE urltest " + AUTO + " ['NL','FI','DE']"),
            j(buildLocationList(new JSONObject(GOOD)).getJSONObject(3).get("label"), sel.get("type"), sel.get("outbounds"), sel.get("default"), auto.get("type"), auto.get("tag"), auto.get("outbounds")));
        // Once the two added groups are removed, the outbounds match the cleaned ones, except that
        // the last one, the direct outbound tagged x, is now tagged direct.
        o.remove(0); o.remove(0); assertEquals(arr(clean, "outbounds").put(3, new JSONObject(q("{'type':'direct','tag':'direct'}"))).toString(), o.toString());
        assertEquals(clean.get("dns").toString(), c.get("dns").toString());
        // Only the private-IP rule survives from the subscription; the process_name rule and its
        // hijack-dns are replaced by a port-53 hijack-dns put first, and the DNS final server
        // becomes the default domain resolver.
        assertEquals(q("{'auto_detect_interface':true,'default_domain_resolver':'d','rules':[{'port':53,'action':'hijack-dns'}," + get(clean, "route.rules", 2) + "],'final':'direct'}"), c.get("route").toString());
        var api = c.getJSONObject("experimental").getJSONObject("clash_api");
        // The controller listens on loopback at the port passed to build (9090) and uses the given
        // secret.
        assertEquals("tun 127.0.0.1:9090 sec", j(get(c, "inbounds", 0).get("type"), api.get("external_controller"), api.get("secret"))); }
    @Test public void fallbacks() throws Exception {
        // Here the dns section is missing, the route final names a location and the chosen
        // location does not exist. The selector then defaults to the auto group, route final
        // points at the selector, and a generated sr-dns server becomes both the DNS final and the
        // resolver.
        var g = new JSONObject(GOOD); g.remove("dns"); g.getJSONObject("route").put("final", "NL"); var c = build("Gone", g); var route = c.getJSONObject("route"); var sel = get(c, "outbounds", 0);
        // The default DNS server goes out through the selector.
        assertEquals(AUTO + " " + sel.get("tag") + " sr-dns sr-dns " + sel.get("tag"), j(sel.get("default"), route.get("final"), c.getJSONObject("dns").get("final"), route.get("default_domain_resolver"), get(c.getJSONObject("dns"), "servers", 0).get("detour"))); }
    @Test public void unsafeLocation() throws Exception {
        // A 150-character tag and port 65535 are the largest values still accepted.
        var edges = new JSONObject(GOOD); get(edges, "outbounds", 1).put("tag", "x".repeat(150)).put("server_port", 65535); build("NL", edges);
        // A tag that matches direct, the auto group, the selector or another location is refused
        // as unsafe, and so is a 151-character tag.
        for (String tag : new String[]{"direct", AUTO, get(build("NL", new JSONObject(GOOD)), "outbounds", 0).getString("tag"), "NL", "x".repeat(151)}) refused(UNSAFE, c -> get(c, "outbounds", 2).put("tag", tag));
        for (Object[] kv : new Object[][]{{"insecure", true}, {"enabled", false}}) refused(UNSAFE, c -> get(c, "outbounds", 1).getJSONObject("tls").put((String) kv[0], kv[1]));
        for (int port : new int[]{0, 65536}) refused(UNSAFE, c -> get(c, "outbounds", 1).put("server_port", port));
        // A missing tls object fails with the JSON library's own message rather than the unsafe
        // one.
        refused("No value for tls", c -> get(c, "outbounds", 2).remove("tls")); }
    @Test public void listLimits() throws Exception {
        // fill adds to the existing entries, so the limits are 100 outbounds, 12 DNS servers, 600
        // DNS rules and 600 route rules; one more of any is refused.
        limit("Слишком много локаций", "outbounds", 96); limit("Слишком много DNS-серверов", "dns.servers", 11); limit("Слишком много правил DNS", "dns.rules", 599); limit("Слишком много правил", "route.rules", 597); }
    @Test public void unsupportedDnsOrRule() throws Exception {
        refused("Неподдерживаемый DNS", c -> get(c, "dns.servers", 0).put("type", "quic"));
        // A rule becomes unsupported when it gets an unknown action or when it routes to a
        // location outbound.
        for (String[] kv : new String[][]{{"action", "bypass"}, {"outbound", "NL"}}) refused("Неподдерживаемое правило", c -> get(c, "route.rules", 2).put(kv[0], kv[1])); }
    /**
     * When the only outbound left is direct, there are no locations, and the refusal is the
     * try-again-later message.
     */
    @Test public void noLocations() throws Exception { refused("Локации готовятся. Обновите через минуту.", c -> c.put("outbounds", new JSONArray().put(get(c, "outbounds", 3)))); }
    /**
     * A connect. host and a query or fragment are turned into the bare sub. link. The second input
     * is 500 characters including its leading space and is accepted, while foreignUrl refuses a
     * 501-character one.
     */
    @Test public void urlOntoApiHost() throws Exception { assertEquals(SUB + SUB, validateSubscriptionUrl(SUB.replace("sub.", "connect.") + "?a=1#f") + validateSubscriptionUrl(" " + SUB + "?" + "a".repeat(498 - SUB.length()))); }
    @Test public void foreignUrl() {
        // The refused links are plain http, userinfo, an explicit port, another host, a token one
        // character short, null and an over-long link; each throws an exception whose abbreviated
        // name starts with E.
        for (String u : new String[]{SUB.replace("https", "http"), SUB.replace("//", "//u@"), SUB.replace("e/", "e:8443/"), SUB.replace("sub.", "evil."), SUB.replaceAll(".$", ""), null, SUB + "?" + "a".repeat(500 - SUB.length())})
            assertEquals(u, "E", err(() -> validateSubscriptionUrl(u)).substring(0, 1)); }
    @Test public void uuidForm() throws Exception {
        var id = "0123abcd-ef01-2345-6789-abcdef012345"; validateUuid(id);
        // An uppercase id, an id missing its first character and an id with a non-hex letter are
        // each refused.
        for (String bad : new String[]{id.toUpperCase(), id.substring(1), id.replace('0', 'g')}) assertEquals("Некорректный идентификатор", assertThrows(Exception.class, () -> validateUuid(bad)).getMessage()); }
}
