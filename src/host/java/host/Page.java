package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import host.HostShadows.HostWebView;
import standin.AccountServer;
import xyz.soltavex.android.App;
import xyz.soltavex.android.Bridge;
import xyz.soltavex.android.ClipboardGuard;
import xyz.soltavex.android.MainActivity;
import xyz.soltavex.android.TunnelService;
import xyz.soltavex.android.UpdateManager;

/**
 * Plays the page's part on the Robolectric phone: opens the app as a fresh process would, sends page
 * calls through Bridge, and does what the system does between them (runs the app's threads and
 * main looper, starts the services the app asks for, answers the VPN consent screen).
 */
public final class Page {
    public static AccountServer server;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final Bridge bridge;
    public ServiceController<TunnelService> service;
    /** What the person answers on the VPN consent screen. */
    public boolean consent = true;
    private int next = 1, startId, consents;

    private Page(ActivityController<MainActivity> controller) { this.controller = controller; activity = controller.get(); bridge = (Bridge) shadowOf(activity.webView).getJavascriptInterface("Native"); }

    /** A phone on a validated mobile network, with the Xray stand-in installed and the stand-in service reachable. */
    public static Page open() throws Exception {
        server = AccountServer.start(); server.reset();
        // Static state starts as a new process has it.
        UpdateManager.busy = false; UpdateManager.available = false; UpdateManager.info = null; UpdateManager.lastCheckMillis = 0; UpdateManager.version = "";
        TunnelService.instance = null; ClipboardGuard.copiedText = null; HostWebView.scripts.clear(); HostWebView.urls.clear(); HostShadows.HostVpnBuilder.established = null;
        App app = App.instance;
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        for (int capability : new int[]{NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN}) shadowOf(caps).addCapability(capability);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup());
        page.settle();
        return page;
    }

    /** Sends one call as the page does and returns the answer handed back to the page. */
    public JSONObject call(String type, String payload) throws Exception {
        String id = String.valueOf(next++); int from = HostWebView.scripts.size();
        bridge.call(id, type, payload); settle();
        String prefix = "window.onNativeResult(\"" + id + "\",";
        for (String script : scripts(from)) if (script.startsWith(prefix)) return new JSONObject(script.substring(prefix.length(), script.length() - 1));
        return null;
    }

    /** The last state pushed to the page. */
    public JSONObject state() throws Exception {
        List<String> all = scripts(0);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).startsWith("window.setState(")) return new JSONObject(all.get(i).substring(16, all.get(i).length() - 1));
        return null;
    }

    public static List<String> scripts(int from) { synchronized (HostWebView.scripts) { return new ArrayList<>(HostWebView.scripts.subList(from, HostWebView.scripts.size())); } }

    /** Runs everything the app has set going until nothing new happens. */
    public void settle() throws Exception {
        for (int round = 0, seen = -1; round < 100; round++) {
            drain(App.instance.executor); drain(UpdateManager.executor); TunnelService running = TunnelService.instance; if (running != null) drain(running.executor);
            shadowOf(Looper.getMainLooper()).idle();
            startServices(); answerConsent();
            int now = (int) scripts(0).stream().filter(script -> !script.startsWith("window.setState(")).count() + startId + consents;
            if (now == seen) break; seen = now;
        }
        // A second passes, so the page gets the state as it is now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void drain(ExecutorService executor) throws Exception { executor.submit(() -> {}).get(60, TimeUnit.SECONDS); }

    /** The system's part: started services run, and a service that stopped itself is destroyed. */
    private void startServices() {
        Intent intent;
        while ((intent = shadowOf(App.instance).getNextStartedService()) != null) {
            if (!TunnelService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(TunnelService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; startId++; }
    }

    /** The person's answer on the VPN consent screen (request 11). */
    private void answerConsent() {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked == null || asked.requestCode != 11) return;
        if (consent) ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(asked.intent, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null); consents++;
    }

    /** What a person's browser does with an address: fetches it. */
    public static String fetch(String url) throws Exception { try (InputStream in = new URL(url).openStream()) { return new String(in.readAllBytes(), "UTF-8"); } }
}
