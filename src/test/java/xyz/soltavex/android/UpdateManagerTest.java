/*
 * Checks UpdateManager's static validators without Android: validateMetadata on whole manifests,
 * validateArtifact on single entries, the ABI choice and copying in selectArtifact, and the size
 * limits in verifySignature. err() turns a refusal into text starting with "E: ", so every refusal
 * is compared by its message. manifest() is a valid base with versionCode 4, a universal APK, and
 * arm64-v8a and x86_64 artifacts; refused() changes one thing in it.
 */
package xyz.soltavex.android;

import static org.junit.Assert.*;
import static subscription.SubscriptionClientTest.*;
import static xyz.soltavex.android.UpdateManager.*;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;

public class UpdateManagerTest {
    static final String URL = "https://sub.quietlink.example/android/releases/1.2.3/QuietLink-1.2.3", NO = "E: Обновление не прошло проверку", ABI = "E: Неизвестная архитектура", BAD = "E: Недопустимые данные обновления";
    static JSONObject a(String abi, long size) throws Exception { return new JSONObject().put("size", size).put("sha256", "0a".repeat(32)).put("url", URL + abi + ".apk"); }
    static JSONObject manifest() throws Exception { return a("", 2000000).put("version", "1.2.3").put("versionCode", 4).put("artifacts", new JSONObject().put("arm64-v8a", a("-arm64-v8a", 3000000)).put("x86_64", a("-x86_64", 4000000))); }
    static void refused(String message, Edit edit) throws Exception { var m = manifest(); edit.on(m); assertEquals(message, err(() -> validateMetadata(m))); }
    static String signed(int payload, int signature) throws Exception {
        byte[] s = new byte[signature]; new Random().nextBytes(s); var b = Base64.getEncoder();
        return err(() -> verifySignature(new JSONObject().put("payload", b.encodeToString(new byte[payload])).put("signature", b.encodeToString(s)))); }

    @Test public void goodManifest() throws Exception { validateMetadata(manifest().put("versionCode", 3)); }
    @Test public void badManifest() throws Exception {
        // A two-part version, a version of "10000.1.1" and versionCode 2 are each refused.
        for (Object[] kv : new Object[][]{{"version", "1.2"}, {"version", "10000.1.1"}, {"versionCode", 2}}) refused(NO, m -> m.put((String) kv[0], kv[1]));
        // An arm64-v8a entry whose URL lacks the -arm64-v8a suffix fails verification. An ABI key
        // outside the known set gets the architecture message.
        refused(NO, m -> m.getJSONObject("artifacts").put("arm64-v8a", a("", 3000000))); refused(ABI, m -> m.getJSONObject("artifacts").put("mips", a("-mips", 3000000)));
        refused(ABI, m -> m.getJSONObject("artifacts").put("armeabi-v7a", a("-armeabi-v7a", 3000000)).put("x86", a("-x86", 3000000))); }
    @Test public void artifact() throws Exception {
        // Sizes from 1000000 through 200000000 pass. An entry carrying an abi must have a URL
        // ending in that ABI's suffix.
        validateArtifact(a("", 1000000), "1.2.3"); validateArtifact(a("-x86_64", 200000000).put("abi", "x86_64"), "1.2.3");
        // Refused: one byte under or over the size bounds, uppercase hex, a stray "?" in the file
        // name, an ABI suffix without an abi field, an abi field without the suffix, and the mips
        // ABI.
        for (var bad : new JSONObject[]{a("", 999999), a("", 200000001), a("", 2000000).put("sha256", "0A".repeat(32)), a("?", 2000000), a("-x86_64", 2000000), a("", 2000000).put("abi", "x86_64"), a("-mips", 2000000).put("abi", "mips")})
            assertEquals(bad.toString(), NO, err(() -> validateArtifact(bad, "1.2.3"))); }
    @Test public void selectArtifactCopy() throws Exception {
        // The first listed ABI the manifest has wins (mips is skipped, x86_64 beats arm64-v8a).
        // With no match, the whole manifest comes back as abi "universal".
        var m = manifest(); var before = m.toString(); var first = selectArtifact(m, new String[]{"mips", "x86_64", "arm64-v8a"}); var universal = selectArtifact(m, new String[]{"mips"});
        assertEquals("x86_64 4000000 universal 2000000", j(first.get("abi"), first.get("size"), universal.get("abi"), universal.get("size")));
        // Changing both results leaves the manifest's text as it was, so selectArtifact returns
        // copies.
        first.put("size", 1); universal.getJSONObject("artifacts").remove("x86_64"); assertEquals(before, m.toString()); }
    @Test public void wrongSignature() throws Exception { assertEquals("E: Подпись релиза не прошла проверку", signed(100, 384)); }
    /**
     * A 383-byte signature and a 32769-byte payload are each refused as invalid data. A 100-byte
     * payload with a 384-byte signature, as in wrongSignature, gets as far as the signature check.
     */
    @Test public void oversizedSignedData() throws Exception { assertEquals(BAD + BAD, signed(100, 383) + signed(32769, 384)); }
}
