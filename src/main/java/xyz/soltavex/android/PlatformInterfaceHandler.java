/*
 * Implements the libbox platform interface by reflection for the VPN service, dispatching each
 * proxied call by method name alone, so overloads and argument types are never checked. openTun
 * builds the Android VPN interface from the library's options plus the saved per-app policy,
 * stores the descriptor on the service and returns its raw number. Other branches protect sockets,
 * look up connection owners and describe the device's networks, with listener state kept in fields
 * on the service. Names not handled fall through to a zero-like default chosen from the primitive
 * return type.
 */
package xyz.soltavex.android;

import adapters.ObjectList;

import lists.StringList;

import compat.VpnBuilderCompat;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.TunOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlatformInterfaceHandler implements InvocationHandler {
    public final TunnelService service;
    public PlatformInterfaceHandler(TunnelService service) { this.service = service; }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        switch (method.getName()) {
            // Protecting the socket descriptor keeps its traffic out of the VPN; a false result
            // becomes an exception rather than a return value.
            case "autoDetectInterfaceControl" -> { if (!service.protect((Integer) args[0])) throw new Exception("VPN protect failed"); return null; }
            case "openTun" -> {
                TunOptions opts = (TunOptions) args[0];
                // VpnService.prepare returns a non-null Intent while VPN consent is missing, so a
                // stopped service or missing consent fails before any builder work.
                if (!service.running || VpnService.prepare(service) != null) throw new Exception("VPN permission unavailable");
                // The configure intent reopens MainActivity from the system VPN entry;
                // FLAG_IMMUTABLE satisfies the mutability flag recent Android releases require on
                // PendingIntents.
                VpnService.Builder b = service.new Builder().setSession("SoltaVex").setMtu(opts.getMTU()).setConfigureIntent(PendingIntent.getActivity(service, 0, new Intent(service, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
                if (Build.VERSION.SDK_INT >= 29) VpnBuilderCompat.configure(b);
                RoutePrefixIterator v4 = opts.getInet4Address(), v6 = opts.getInet6Address();
                while (v4.hasNext()) { RoutePrefix p = v4.next(); b.addAddress(p.address(), p.prefix()); }
                while (v6.hasNext()) { RoutePrefix p = v6.next(); b.addAddress(p.address(), p.prefix()); }
                // Both default routes send all IPv4 and IPv6 traffic into the tunnel, whatever
                // routes the options carry.
                b.addRoute("0.0.0.0", 0).addRoute("::", 0);
                StringIterator dns = opts.getDNSServerAddress();
                while (dns.hasNext()) b.addDnsServer(dns.next());
                JSONObject policy = App.instance.settings.read().optJSONObject("appPolicy");
                // No appPolicy object or mode "all" leaves every app in the tunnel; "only" allows
                // just the listed packages, and any other mode excludes them, so allowed and
                // disallowed lists are never mixed on one builder.
                if (policy != null && !"all".equals(policy.optString("mode"))) {
                    JSONArray ids = policy.getJSONArray("packages");
                    boolean only = "only".equals(policy.optString("mode"));
                    if (only && ids.length() == 0) throw new Exception("Select apps first");
                    int used = 0;
                    for (int i = 0; i < ids.length(); i++) {
                        // Uninstalled packages raise NameNotFoundException and are skipped without
                        // counting, so three ids with one removed give used = 2.
                        try { if (only) b.addAllowedApplication(ids.getString(i)); else b.addDisallowedApplication(ids.getString(i)); used++; } catch (PackageManager.NameNotFoundException e) {}
                    }
                    // With no allowed app applied, Android would route every app through the VPN,
                    // so only-mode fails instead.
                    if (only && used == 0) throw new Exception("Selected apps were removed");
                }
                // A null array lets the system use its default network as the underlying one.
                b.setUnderlyingNetworks(service.network != null ? new Network[]{service.network} : null);
                service.tunnelFd = b.establish();
                // establish returns null if VPN consent was withdrawn after the earlier prepare
                // check.
                if (service.tunnelFd == null) throw new Exception("VPN permission revoked");
                // The ParcelFileDescriptor stays on the service; the library receives only its
                // integer number.
                return service.tunnelFd.getFd();
            }
            case "findConnectionOwner" -> {
                // getConnectionOwnerUid exists only from API 29.
                if (Build.VERSION.SDK_INT < 29) throw new Exception("Unsupported");
                // Arguments are protocol, then source host and port, then destination host and
                // port.
                int uid = service.connectivity.getConnectionOwnerUid((Integer) args[0], new InetSocketAddress((String) args[1], (Integer) args[2]), new InetSocketAddress((String) args[3], (Integer) args[4]));
                // A negative uid means the system could not attribute the connection.
                if (uid < 0) throw new Exception("Owner unavailable");
                // getPackagesForUid can return null, and a shared uid can map to several packages,
                // so the list may be empty or hold more than one name.
                ConnectionOwner c = new ConnectionOwner(); c.setUserId(uid); String[] pkgs = service.getPackageManager().getPackagesForUid(uid); c.setAndroidPackageNames(new StringList(pkgs == null ? Collections.emptyList() : Arrays.asList(pkgs))); return c;
            }
            // The listener is stored before updateDefaultInterface runs, so that call already sees
            // it.
            case "startDefaultInterfaceMonitor" -> { service.interfaceListener = (InterfaceUpdateListener) args[0]; service.updateDefaultInterface(); return null; }
            case "closeDefaultInterfaceMonitor" -> { service.interfaceListener = null; return null; }
            case "getInterfaces" -> {
                ArrayList<io.nekohasekai.libbox.NetworkInterface> out = new ArrayList<>();
                for (Network n : service.connectivity.getAllNetworks()) {
                    LinkProperties p = service.connectivity.getLinkProperties(n); NetworkCapabilities caps = service.connectivity.getNetworkCapabilities(n);
                    // Networks lacking link properties, capabilities, an interface name or a
                    // matching java.net interface are skipped rather than reported partially.
                    if (p == null || caps == null || p.getInterfaceName() == null) continue; NetworkInterface ni = NetworkInterface.getByName(p.getInterfaceName()); if (ni == null) continue;
                    io.nekohasekai.libbox.NetworkInterface item = new io.nekohasekai.libbox.NetworkInterface(); item.setName(ni.getName()); item.setIndex(ni.getIndex()); item.setMTU(ni.getMTU());
                    // Flags start at 64 for every entry, then add 1 when up, 8 for loopback, 16
                    // for point-to-point and 4096 for multicast, so an up multicast link gives 64
                    // + 1 + 4096 = 4161.
                    int flags = 64; if (ni.isUp()) flags |= 1; if (ni.isLoopback()) flags |= 8; if (ni.isPointToPoint()) flags |= 16; if (ni.supportsMulticast()) flags |= 4096; item.setFlags(flags);
                    // With several transports, Wi-Fi (0) wins over cellular (1) and cellular over
                    // Ethernet (2); anything else is 3.
                    item.setType(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 0 : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 2 : 3);
                    ArrayList<String> addrs = new ArrayList<>(); for (LinkAddress a : p.getLinkAddresses()) addrs.add(a.toString()); item.setAddresses(new StringList(addrs));
                    // Gateways are always reported empty, and a network counts as metered unless
                    // it has NOT_METERED.
                    ArrayList<String> dns = new ArrayList<>(); for (InetAddress d : p.getDnsServers()) dns.add(d.getHostAddress()); item.setDNSServer(new StringList(dns)); item.setGateway(new StringList(java.util.Collections.emptyList())); item.setMetered(!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
                    out.add(item);
                }
                return new ObjectList(out, 1);
            }
            case "usePlatformAutoDetectInterfaceControl" -> { return true; }
            case "readWIFIState" -> { return Libbox.newWIFIState("", ""); }
            // Object methods called on the proxy also arrive here, so equality and hash follow
            // proxy identity.
            case "equals" -> { return proxy == args[0]; }
            case "toString" -> { return "SoltaVexPlatform"; }
            case "hashCode" -> { return System.identityHashCode(proxy); }
            case "tailscaleHostname" -> { return "SoltaVex-Android"; } case "createBridge", "readSystemSSHHostKey", "lookupUser", "lookupSFTPServer", "openShellSession", "checkPlatformShell" -> throw new Exception("Disabled");
        }
        // Returning null for a primitive return type would make the proxy throw, so unhandled
        // boolean and int methods get false and 0; everything else gets null.
        if (method.getReturnType() == boolean.class) return false; if (method.getReturnType() == int.class) return 0; return null;
    }
}
