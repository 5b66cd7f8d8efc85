/*
 * Runs the update flow end to end. A local AccountServer serves the release manifest and APK, the
 * Page helper calls checkUpdate and installUpdate through the bridge, and the tests read
 * UpdateManager's static fields (info, available, busy, message, lastCheckMillis) directly.
 * Because those fields are static, known() writes them to fake a release that has already been
 * checked, without any request. open() clears the server log before opening the page, so
 * requests() counts include the check made by the page's own startup.
 */
package xyz.soltavex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static xyz.soltavex.android.UpdateManager.*;
import android.content.Intent;
import android.content.pm.*;
import android.provider.Settings;
import host.Page;
import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    static final String REL = "/android/releases/0.3.0/QuietLink-0.3.0.apk", STABLE = "/android/stable.json", FAILED = "Не удалось скачать или проверить обновление. Повторите позже.";
    Page page; App app;

    @Before public void open() throws Exception { AccountServer.start().log.clear(); page = Page.open(); app = App.instance; }
    /**
     * Counts exact "GET path" lines in the server log.
     */
    long requests(String path) { return Page.server.log.stream().filter(("GET " + path)::equals).count(); }
    String call(String type) throws Exception { return page.call(type, "{}").toString(); }
    static String err(String error) { return "{\"ok\":false,\"error\":\"" + error + "\"}"; }
    String update() throws Exception { var u = page.state().getJSONObject("update"); return u.get("busy") + " " + u.get("available") + " " + u.get("message"); }
    /**
     * Reading the digest as a positive BigInteger and formatting with %064x left-pads it with
     * zeros. A digest that starts with zero bytes therefore still gives 64 lowercase hex digits.
     */
    static String hash(byte[] b) throws Exception { return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(b))); }
    static void known(byte[] apk) throws Exception {
        // The URL points at REL on the release host, so installUpdate downloads exactly what
        // putRelease(REL, ...) serves. size and sha256 describe the given bytes.
        info = new JSONObject().put("version", "0.3.0").put("versionCode", 4).put("url", "https://sub.quietlink.example" + REL).put("size", apk.length).put("sha256", hash(apk)); available = true; }

    @Test public void nothingPublished() throws Exception {
        // An empty manifest with available set to true is answered as not available. The check
        // also clears info and sets the no-updates message.
        info = new JSONObject(); available = true;
        assertEquals("{\"ok\":true,\"result\":{\"available\":false}}", call("checkUpdate"));
        assertNull(info); assertEquals("false false Новых опубликованных обновлений нет.", update()); }

    @Test public void unsignedOrBadlySignedRefused() throws Exception {
        var b = Base64.getEncoder(); String manifest = "{\"version\":\"9.9.9\",\"versionCode\":99}";
        // The first case wraps the manifest with an all-zero 384-byte signature and fails
        // signature checking. The second serves the bare manifest unsigned, which is refused with
        // code DATA. Neither case keeps info, and the update stays neither busy nor available.
        String[][] cases = {{new JSONObject().put("payload", b.encodeToString(manifest.getBytes())).put("signature", b.encodeToString(new byte[384])).toString(), "Подпись релиза не прошла проверку"},
                {manifest, "Не удалось выполнить действие. Повторите запрос или сохраните диагностику. Код: DATA"}};
        for (String[] c : cases) {
            Page.server.putRelease(STABLE, c[0].getBytes()); assertEquals(err(c[1]), call("checkUpdate")); assertNull(info);
            assertEquals("false false Не удалось проверить обновление. Повторите позже; текущая версия продолжает работать.", update()); } }

    @Test public void resumeChecksAtMostEverySixHours() throws Exception {
        // The single fetch so far is the one made by the page's startup.
        assertEquals(1, requests(STABLE));
        page.controller.pause().resume(); page.settle(); assertEquals(1, requests(STABLE));
        // Moving lastCheckMillis back seven hours puts the last check outside the six-hour window,
        // so the next resume fetches again.
        lastCheckMillis -= 7 * 3600000L; page.controller.pause().resume(); page.settle(); assertEquals(2, requests(STABLE)); }

    @Test public void installNeedsUpdateAndPermission() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false); // Robolectric 4.18.1's reset keeps it from earlier tests
        // With no checked update, install is refused and nothing is started.
        assertEquals(err("Сначала проверьте обновления"), call("installUpdate")); assertNull(shadowOf(app).getNextStartedActivity());
        known(new byte[1000000]);
        // Once an update is known but installs are not allowed, the app opens the unknown-sources
        // settings for its own package. It never downloads the APK and leaves busy cleared.
        assertEquals(err("Разрешите установку обновлений и снова нажмите «Скачать и установить»"), call("installUpdate"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES + " package:xyz.soltavex.android", settings.getAction() + " " + settings.getData());
        assertFalse(busy); assertEquals(0, requests(REL)); }

    @Test public void installDownloadsChecksAndOpensInstaller() throws Exception {
        var pm = shadowOf(app.getPackageManager()); pm.setCanRequestPackageInstalls(true);
        // other has the same length as apk but differs in byte 9, so only its hash is wrong.
        byte[] apk = new byte[1000000], other = apk.clone(); new Random(1).nextBytes(apk); other[9] = (byte) ~apk[9];
        File tmp = new File(app.getCacheDir(), "exports/update.tmp");
        Signature ours = new Signature(new byte[]{1}), theirs = new Signature(new byte[]{2});
        // Gives the installed app the signer that the downloaded archive is compared against.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{ours};
        // the right bytes that the host can't read as a package; then as read with another signer, and with ours: longer than size (hash as announced), wrong hash, right
        for (int i = 0; i < 5; i++) {
            // known(apk) resets info on each round. Round 2 then swaps in the hash of the longer
            // bytes, so only the size disagrees. From round 1 on, archive info is registered for
            // the temporary file, with the other signer only in round 1.
            byte[] served = i == 2 ? Arrays.copyOf(apk, apk.length + 1) : i == 3 ? other : apk; known(apk); if (i == 2) info.put("sha256", hash(served));
            Page.server.putRelease(REL, served);
            if (i > 0) { var a = new PackageInfo(); a.packageName = app.getPackageName(); a.versionCode = 4; a.versionName = "0.3.0"; a.signatures = new Signature[]{i == 1 ? theirs : ours}; pm.setPackageArchiveInfo(tmp.getPath(), a); }
            assertEquals("{\"ok\":true,\"result\":true}", call("installUpdate"));
            // Every round, failed or not, downloads once, deletes the temporary file and clears
            // busy.
            assertEquals(i + 1, requests(REL)); assertFalse(tmp.exists()); assertFalse(busy);
            assertEquals(i < 4 ? FAILED : "Подтвердите установку обновления. VPN отключится на время установки.", message); }
        // After the fifth round the installer is opened on a content URI for
        // cache/exports/QuietLink-update.apk, with the APK type and a read grant.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " content://xyz.soltavex.android.files/cache/exports/QuietLink-update.apk application/vnd.android.package-archive " + Intent.FLAG_GRANT_READ_URI_PERMISSION,
                installer.getAction() + " " + installer.getData() + " " + installer.getType() + " " + (installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION)); }
}
