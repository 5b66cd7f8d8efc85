/*
 * Tests small helpers in SubscriptionClient: HTTP status-line parsing, TLS handshake and
 * certificate-pin building, response-body buffering, trie building, bounds and radix checks, unit
 * conversion and header filtering. Many cases are folded into one space-joined string with j and
 * err from SubscriptionClientTest. TLS sessions are faked with a dynamic proxy, and certificates
 * come from the running JDK.
 */
package subscription;

import static org.junit.Assert.*;
import static subscription.SubscriptionClient.*;
import static subscription.SubscriptionClientTest.*;
import static kotlin.time.DurationUnit.*;
import java.io.*;
import java.security.*;
import java.security.cert.*;
import java.security.cert.Certificate;
import java.util.*;
import javax.net.ssl.SSLSession;
import okhttp3.*;
import okio.*;
import org.json.JSONObject;
import org.junit.Test;

public class SubscriptionHelpersTest {
    static final String SUITE = "TLS_AES_128_GCM_SHA256";
    /**
     * Parses the line and returns its protocol, code and message joined by spaces.
     */
    static String st(String line) throws Exception { var s = parseStatusLine(line); return j(s.protocol, s.code, s.message); }
    /**
     * Takes the first certificate in the JDK's cacerts store, opened without a password, so these
     * tests need a JDK that has that file.
     */
    static X509Certificate cert() throws Exception { var k = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null); return (X509Certificate) k.getCertificate(k.aliases().nextElement()); }
    /**
     * The proxy answers only the cipher suite, the protocol and the peer certificates; when peers
     * is null it throws SSLPeerUnverifiedException, and every other method returns null.
     */
    static Handshake hs(String suite, String protocol, Certificate[] peers) throws Exception {
        return handshakeFromSession((SSLSession) java.lang.reflect.Proxy.newProxyInstance(null, new Class<?>[]{SSLSession.class}, (p, m, a) -> switch (m.getName()) {
            case "getCipherSuite" -> suite; case "getProtocol" -> protocol;
            case "getPeerCertificates" -> { if (peers == null) throw new javax.net.ssl.SSLPeerUnverifiedException(""); yield peers; }
            default -> null; })); }

    @Test public void statusLines() throws Exception {
        // ICY lines are read as HTTP/1.0 and SOURCETABLE lines as HTTP/1.1, and a line with no
        // reason gives an empty message.
        assertEquals("http/1.0 200 OK|http/1.1 404 Not Found|http/1.1 200 |http/1.0 200 OK|http/1.1 200 OK", String.join("|", st("HTTP/1.0 200 OK"), st("HTTP/1.1 404 Not Found"), st("HTTP/1.1 200"), st("ICY 200 OK"), st("SOURCETABLE 200 OK"))); }
    /**
     * Each bad line fails with a PE whose message quotes the whole line.
     */
    @Test public void badStatusLines() { for (String s : new String[]{"HTTP/1.2 200 OK", "HTTP/1.1-200 OK", "HTTP/1.1", "HTTP/1.1 2x0 OK", "HTTP/1.1 200OK", "ICY200 OK"}) assertEquals("PE: Unexpected status line: " + s, err(() -> parseStatusLine(s))); }
    @Test public void pin() throws Exception {
        var c = cert(); var pin = certificatePin(c);
        // The pin is "sha256/" plus the Base64 of a 32-byte digest, 7 + 44 = 51 characters.
        assertEquals("sha256/" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(c.getPublicKey().getEncoded())), pin); assertEquals(51, pin.length()); }
    /**
     * A null cipher suite or the protocol NONE means no handshake happened, and either gives an
     * IOException.
     */
    @Test public void noHandshake() { assertThrows(IOException.class, () -> hs("TLS_NULL_WITH_NULL_NULL", "TLSv1.3", null)); assertThrows(IOException.class, () -> hs(SUITE, "NONE", null)); }
    @Test public void handshake() throws Exception {
        var c = cert(); var h = hs(SUITE, "TLSv1.2", new Certificate[]{c});
        // Unverified peers give an empty peer list instead of an error, and local certificates are
        // empty because the proxy returns null for them.
        assertEquals("TLS_1_2 " + SUITE + " [] [] true", j(h.tlsVersion(), h.cipherSuite(), h.localCertificates(), hs(SUITE, "TLSv1.3", null).peerCertificates(), h.peerCertificates().equals(List.of(c)))); }
    @Test public void buffered() {
        var r = bufferResponseBody(new Response.Builder().request(new Request.Builder().url("https://a.example/").build()).protocol(Protocol.HTTP_1_1)
            .code(200).message("OK").body(ResponseBody.create("hello", MediaType.get("text/plain; charset=utf-8"))).build());
        // The buffered body keeps its content type and length 5, but reading its source again
        // fails with an exception abbreviated ISE.
        assertEquals("200 text/plain; charset=utf-8 5 ISE", j(r.code(), r.body().contentType(), r.body().contentLength(), err(() -> r.body().source().readUtf8()).substring(0, 3))); }
    @Test public void trie() throws Exception {
        var strings = new ArrayList<ByteString>(); for (String s : "a abc abd b".split(" ")) strings.add(new ByteString(s.getBytes()));
        // Builds over all four sorted strings a, abc, abd and b, with values 0 to 3, starting at
        // byte offset 0.
        var node = new Buffer(); buildTrieRecursive(0, node, 0, strings, 0, 4, new ArrayList<>(List.of(0, 1, 2, 3)));
        // Buffer.readInt reads big-endian, which turns the node bytes into the int layout checked
        // below.
        int[] ints = new int[(int) node.size() / 4]; for (int i = 0; i < ints.length; i++) ints[i] = node.readInt();
        // select a|b (a: node at 6, b: index 3); scan b, prefix 0, node at 10; select c|d: 1, 2
        assertArrayEquals(new int[]{2, -1, 97, 98, -6, 3, -1, 0, 98, -10, 2, -1, 99, 100, 1, 2}, ints);
        // An empty index range (2 to 2) and a byte offset of 2, past the end of "a", each fail a
        // requirement.
        assertEquals("IAE: Failed requirement.IAE: Failed requirement.", err(() -> buildTrieRecursive(0, node, 0, strings, 2, 2, null)) + err(() -> buildTrieRecursive(0, node, 2, strings, 0, 2, null))); }
    /**
     * Output is unsigned lowercase hex with no padding, so -1 gives ffffffff and MIN_VALUE gives
     * 80000000.
     */
    @Test public void hex() { assertEquals("0 1a2b ffffffff 80000000", j(toHex(0), toHex(0x1a2b), toHex(-1), toHex(Integer.MIN_VALUE))); }
    /**
     * These are the last elements actually reached: 0,2,4 gives 4; 0 to 6 reaches 6; the empty 5
     * to 3 returns 3; -5,-2,1,4 gives 4.
     */
    @Test public void progressionUp() { assertEquals("4 6 3 4", j(progressionLast(0, 5, 2), progressionLast(0, 6, 2), progressionLast(5, 3, 2), progressionLast(-5, 5, 3))); }
    /**
     * 5,3,1 gives 1; 6 down to 0 reaches 0; the empty 0 to 5 returns 5; 5,1,-3 gives -3.
     */
    @Test public void progressionDown() { assertEquals("1 0 5 -3 IAE: Step is zero.", j(progressionLast(5, 0, -2), progressionLast(6, 0, -2), progressionLast(0, 5, -2), progressionLast(5, -6, -4), err(() -> progressionLast(0, 5, 0)))); }
    @Test public void chars() { assertTrue(charsEqual('a', 'a', false) && charsEqual('a', 'A', true) && charsEqual('\u0130', 'i', true)); assertFalse(charsEqual('a', 'A', false) || charsEqual('\u0130', 'i', false)); }
    @Test public void ranges() {
        // A count of 0 matches even with offsets past both ends.
        byte[] a = "xabc".getBytes(), b = "abcd".getBytes(); assertTrue(rangeEquals(1, 0, 3, a, b) && rangeEquals(9, 9, 0, a, b) && !rangeEquals(0, 0, 3, a, b));
        // A range that runs past the array end throws from the array access itself.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> rangeEquals(1, 0, 4, a, b)); }
    @Test public void offsets() {
        checkOffsetAndCount(10, 0, 10); checkOffsetAndCount(10, 10, 0);
        // The last case is refused even though offset plus byteCount overflows a long.
        for (long[] c : new long[][]{{10, -1, 1}, {10, 5, 6}, {Long.MAX_VALUE, 1, Long.MAX_VALUE}}) assertEquals("AIOOBE: size=" + c[0] + " offset=" + c[1] + " byteCount=" + c[2], err(() -> checkOffsetAndCount(c[0], c[1], c[2]))); }
    @Test public void radix() { checkRadix(2); checkRadix(36); assertEquals("IAE: radix 1 was not in valid range 2..36 IAE", j(err(() -> checkRadix(1)), err(() -> checkRadix(37)).substring(0, 3))); }
    @Test public void rangeIndexes() {
        checkRangeIndexes(0, 3, 3); checkRangeIndexes(3, 3, 3);
        // A negative fromIndex or a toIndex above size gives IOOBE, and fromIndex greater than
        // toIndex gives IAE.
        assertEquals("IOOBE: fromIndex: -1, toIndex: 2, size: 3 IOOBE IAE: fromIndex: 3 > toIndex: 2", j(err(() -> checkRangeIndexes(-1, 2, 3)), err(() -> checkRangeIndexes(0, 4, 3)).substring(0, 5), err(() -> checkRangeIndexes(3, 2, 3)))); }
    /**
     * Conversion truncates, so 1999 ms gives 1 second; a null unit throws NPE.
     */
    @Test public void durations() { assertEquals("2000 1 24 NPE", j(convertDuration(2, SECONDS, MILLISECONDS), convertDuration(1999, MILLISECONDS, SECONDS), convertDuration(1, DAYS, HOURS), err(() -> convertDuration(1, null, SECONDS)).substring(0, 3))); }
    @Test public void headers() {
        // Hop-by-hop headers are matched regardless of case, as "connection" and "UPGRADE" show.
        for (String h : "connection Keep-Alive Proxy-Authenticate Proxy-Authorization TE Trailers Transfer-Encoding UPGRADE".split(" ")) assertFalse(h, isEndToEndHeader(h));
        assertTrue(isEndToEndHeader("Content-Type")); }
    /**
     * The list cannot be changed, and clear throws UOE with no message.
     */
    @Test public void singleton() { var l = singletonList("v"); assertEquals("[v] UOE: null", j(l, err(l::clear))); }
    /**
     * An explicit null value is copied, and the absent key z is skipped.
     */
    @Test public void copy() throws Exception { assertEquals("{\"d\":null,\"a\":1}", copyFields(new JSONObject("{\"a\":1,\"b\":2,\"d\":null}"), "d", "a", "z").toString()); }
}
