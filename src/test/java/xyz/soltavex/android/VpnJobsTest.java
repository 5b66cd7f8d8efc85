/*
 * Connects the VPN through the page's bridge calls after importing the demo subscription from
 * AccountServer, then checks what the service built. HostVpnBuilder.established holds the last tun
 * the builder produced, and TunnelService.instance is the running service, null once it stops. n()
 * counts diagnostics events by code across the whole log to show which steps ran. Tests fire
 * system events directly and call p.settle() so the app's reactions finish before asserting.
 * Clearing established before a step shows whether that step built a new tun.
 */
package xyz.soltavex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.*;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import host.HostShadows.*;
import host.Page;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.AccountServer;

/** Jobs 9–11 through the page's calls and the system's. */
@RunWith(RobolectricTestRunner.class)
public class VpnJobsTest {
    Page p;

    static String q(String s) { return JSONObject.quote(s); }
    static TunnelService s() { return TunnelService.instance; }
    static Tun tun() { return HostVpnBuilder.established; }
    /**
     * The failure message includes the call type and the full answer.
     */
    void ok(String type, String payload) throws Exception { JSONObject a = p.call(type, payload); assertTrue(type + " " + a, a.getBoolean("ok")); }
    void connect(String engine) throws Exception { ok("engine", q(engine)); ok("connect", "{}"); }
    /** status, activeEngine and error as the page last got them. */
    String st() throws Exception { JSONObject s = p.state(); return s.getString("status") + "|" + s.getString("activeEngine") + "|" + s.getString("error"); }
    static int n(String code) throws Exception { var e = App.instance.getDiagnostics().getJSONArray("events"); int k = 0; for (int i = 0; i < e.length(); i++) if (e.getJSONObject(i).getString("code").equals(code)) k++; return k; }
    /** Ends the Xray process as a crash would, and lets the app handle the k-th exit. */
    void crash(int k) throws Exception { s().xrayEngine.process.destroy(); for (int i = 0; i < 400 && n("XRAY_EXITED") < k; i++) Thread.sleep(25); p.settle(); }
    /** The error the page shows, and nothing left connected. */
    void failed(String error) throws Exception { JSONObject s = p.state(); assertEquals(error, s.getString("error")); assertNotEquals("connected", s.getString("status")); assertNull(s()); }
    static final String GENERIC = "Не удалось запустить VPN. Обновите подписку и повторите. Код: NETWORK";
    /**
     * The VPN's notification has id 1; teardowns expect it to be gone.
     */
    Notification note() { return shadowOf(App.instance.getSystemService(NotificationManager.class)).getNotification(1); }
    void policy(String mode, String pkg) throws Exception { ok("appPolicy", new JSONObject().put("mode", mode).put("packages", new org.json.JSONArray().put(pkg)).toString()); }

    @Before public void open() throws Exception { p = Page.open(); ok("import", q("https://sub.examplevpn.example/to/" + AccountServer.DEMO_TOKEN)); }

    @Test public void singBox() throws Exception {
        connect("sing-box");
        assertEquals("connected|sing-box|", st()); assertNull(s().xrayEngine);
        // The expected tun has the session name, an IPv4 /30 and an IPv6 /126 address, MTU 1400,
        // default routes for both families, one DNS server, and empty per-app lists.
        Tun t = tun(); assertEquals("SoltaVex [172.30.77.1/30, fdfe:77::1/126] 1400 [0.0.0.0/0, ::/0] [172.30.77.2] [][]", t.session + " " + t.addresses + " " + t.mtu + " " + t.routes + " " + t.dns + " " + t.allowed + t.disallowed);
        assertEquals(s().network, t.underlying[0]);
        // The notification shows the connected text with the selected location, and Disconnect as
        // its first action.
        Notification n = note(); assertEquals("VPN подключён · ⚡ Автовыбор Отключить", n.extras.getString(Notification.EXTRA_TEXT) + " " + n.actions[0].title);
    }

    @Test public void autoRunsXray() throws Exception {
        connect("auto");
        // Auto keeps Xray running when it starts, and logs no fallback.
        assertEquals("connected|auto|", st()); assertTrue(s().xrayEngine.process.isAlive());
        assertEquals("1 0 1", n("XRAY_STARTED") + " " + n("ENGINE_FALLBACK_SING_BOX") + " " + n("VPN_STARTED"));
    }

    @Test public void xrayCannotStart() throws Exception {
        // A native library dir with no files stops Xray from starting. Auto then falls back to
        // sing-box and logs it once.
        App.instance.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("nolib").toString();
        connect("auto");
        assertEquals("connected|sing-box|", st()); assertEquals(1, n("ENGINE_FALLBACK_SING_BOX")); assertNull(s().xrayEngine);
        // Clearing the record before choosing xray explicitly shows that this failed start builds
        // no tun. The failure is logged as VPN_START_FAILED_NETWORK.
        ok("disconnect", "{}"); HostVpnBuilder.established = null;
        connect("xray");
        failed(GENERIC); assertNull(tun()); assertEquals(1, n("VPN_START_FAILED_NETWORK"));
    }

    @Test public void xrayExits() throws Exception {
        // An Xray exit under auto moves the connection to sing-box. Under an explicit xray choice,
        // the second exit stops the VPN with the Xray-stopped message.
        connect("auto"); crash(1);
        assertEquals("connected|sing-box|", st()); assertNull(s().xrayEngine); assertEquals(1, n("ENGINE_FALLBACK_SING_BOX"));
        ok("disconnect", "{}"); connect("xray");
        assertEquals("connected|xray|", st()); crash(2);
        failed("Xray остановился. Выберите «Автоматически» или sing-box в настройках.");
    }

    /** Switching the engine while connected reloads: the old command server, tun and Xray are released. */
    @Test public void engineSwitchReleasesOldCore() throws Exception {
        // The old command server, tun descriptor and Xray process are captured before the switch
        // so they can be checked afterwards.
        connect("auto"); var server = s().commandServer; var fd = s().tunnelFd; var xray = s().xrayEngine.process;
        ok("engine", q("sing-box"));
        assertEquals("connected|sing-box|", st()); assertNull(s().xrayEngine); assertFalse(xray.isAlive() || fd.getFileDescriptor().valid());
        // Starting the old command server again throws, so it was closed rather than left running.
        assertThrows(IllegalStateException.class, server::start);
    }

    @Test public void teardowns() throws Exception {
        for (int i = 0; i < 3; i++) {
            connect("sing-box"); assertEquals("connected|sing-box|", st());
            // The three rounds tear down by the disconnect call, by system revocation and by the
            // notification's action. Each must leave the status disconnected, no service and no
            // notification.
            if (i == 0) ok("disconnect", "{}"); else if (i == 1) { s().onRevoke(); p.settle(); } else { note().actions[0].actionIntent.send(); p.settle(); }
            assertEquals(i + "", "disconnected||", st()); assertNull(s()); assertNull(note());
        }
        // Only the revocation round logs VPN_PERMISSION_REVOKED.
        assertEquals(1, n("VPN_PERMISSION_REVOKED"));
    }

    @Test public void networkChange() throws Exception {
        connect("sing-box"); HostVpnBuilder.established = null;
        // Losing and regaining the same network rebuilds the tun, since established was cleared
        // first. The count of three includes the first connect.
        var cb = s().networkCallback; var net = s().network; cb.onLost(net); cb.onAvailable(net); p.settle();
        assertEquals(3, n("CONNECT_REQUESTED")); assertEquals("connected|sing-box|", st()); assertNotNull(tun());
    }

    @Test public void appPolicy() throws Exception {
        // An installed package is needed for the policy to name it.
        PackageInfo reader = new PackageInfo(); reader.packageName = "org.example.reader"; reader.applicationInfo = new android.content.pm.ApplicationInfo(); reader.applicationInfo.packageName = reader.packageName;
        shadowOf(App.instance.getPackageManager()).installPackage(reader);
        // A policy set before connecting takes effect at connect time: "only" fills the allowed
        // list.
        policy("only", "org.example.reader"); connect("sing-box");
        assertEquals("connected [org.example.reader] []", p.state().getString("status") + " " + tun().allowed + " " + tun().disallowed);
        // Changing the policy while connected rebuilds the tun at once, this time with a
        // disallowed list.
        policy("except", "org.example.reader"); assertEquals("[] [org.example.reader]", tun().allowed + " " + tun().disallowed);
        // The app left out of its VPN: the reconnect on losing the default network doesn't wait for the VPN to be it.
        policy("except", App.instance.getPackageName()); assertEquals(App.instance.getPackageName(), tun().disallowed.get(0));
        // Marking the default network inactive makes the app reconnect. The four requests are the
        // connect, the two policy changes made while connected, and this one.
        shadowOf(App.instance.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false); p.settle();
        assertEquals(4, n("CONNECT_REQUESTED")); assertEquals("connected|sing-box|", st());
        // A policy naming a package that is not installed makes the rebuild fail with the generic
        // error and leaves no tun.
        HostVpnBuilder.established = null; policy("only", "org.example.gone");
        failed(GENERIC); assertNull(tun());
    }
}
