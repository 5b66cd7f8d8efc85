package host;

import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric host's part: what a phone gives the app and the host lacks. Shared by
 * the tests and the start through robolectric.properties.
 */
public final class HostShadows {
    /** Name lookups on a network resolve as plain InetAddress lookups (the JVM's hosts file). */
    @Implements(Network.class)
    public static class HostNetwork extends ShadowNetwork {
        @Implementation protected InetAddress[] getAllByName(String host) throws UnknownHostException { return InetAddress.getAllByName(host); }
    }

    /** Records every script the app runs in the page and every address it loads. */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>()), urls = Collections.synchronizedList(new ArrayList<>());
        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) { super.evaluateJavascript(script, callback); scripts.add(script); }
        /** A load runs the client's page callbacks, as a phone's WebView does. */
        @Implementation @Override protected void loadUrl(String url) { performSuccessfulPageLoadClientCallbacks(); super.loadUrl(url); urls.add(url); }
    }

    /** What the app asked of the VPN builder, as the system would take it. */
    public static final class Tun {
        public final List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(), dns = new ArrayList<>(), allowed = new ArrayList<>(), disallowed = new ArrayList<>();
        public int mtu; public String session; public Network[] underlying;
    }

    /** The last tunnel established; establish() makes the VPN the active network, as a phone does. */
    @Implements(VpnService.Builder.class)
    public static class HostVpnBuilder {
        public static volatile Tun established;
        @RealObject VpnService.Builder real;
        final Tun tun = new Tun();
        @Implementation protected VpnService.Builder setSession(String session) { tun.session = session; return real; }
        @Implementation protected VpnService.Builder setMtu(int mtu) { tun.mtu = mtu; return real; }
        @Implementation protected VpnService.Builder setConfigureIntent(PendingIntent intent) { return real; }
        @Implementation protected VpnService.Builder setMetered(boolean metered) { return real; }
        @Implementation protected VpnService.Builder setUnderlyingNetworks(Network[] networks) { tun.underlying = networks; return real; }
        @Implementation protected VpnService.Builder addAddress(String address, int prefix) { tun.addresses.add(address + "/" + prefix); return real; }
        @Implementation protected VpnService.Builder addRoute(String address, int prefix) { tun.routes.add(address + "/" + prefix); return real; }
        @Implementation protected VpnService.Builder addDnsServer(String address) { tun.dns.add(address); return real; }
        @Implementation protected VpnService.Builder addAllowedApplication(String name) throws PackageManager.NameNotFoundException { installed(name); tun.allowed.add(name); return real; }
        @Implementation protected VpnService.Builder addDisallowedApplication(String name) throws PackageManager.NameNotFoundException { installed(name); tun.disallowed.add(name); return real; }
        static void installed(String name) throws PackageManager.NameNotFoundException { RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(name, 0); }
        @Implementation protected ParcelFileDescriptor establish() throws IOException {
            ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            Network vpn = ShadowNetwork.newInstance(ConnectivityManager.TYPE_VPN);
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED);
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance(); shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN); shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            shadowOf(cm).addNetwork(vpn, info); shadowOf(cm).setNetworkCapabilities(vpn, caps); shadowOf(cm).setActiveNetworkInfo(info);
            established = tun;
            return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /**
     * The host can't make abstract-namespace sockets: this one is made and accepts nothing until it
     * is closed. Peer credentials and passed descriptors (job 12) can't be had here.
     */
    @Implements(LocalServerSocket.class)
    public static class HostLocalServerSocket {
        final CountDownLatch closed = new CountDownLatch(1);
        @Implementation protected void __constructor__(String name) {}
        @Implementation protected LocalSocket accept() throws IOException { try { closed.await(); } catch (InterruptedException ignored) {} throw new IOException("closed"); }
        @Implementation protected void close() { closed.countDown(); }
    }
}
