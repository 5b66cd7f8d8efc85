// Stand-in for the sing-box core library: the command server that runs one service (no traffic is carried here).
package io.nekohasekai.libbox;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * start() then startOrReloadService(config) writes the config as configuration.json under the setup's base path, builds
 * TunOptions from the config's "tun" inbound and asks the platform for the default interface monitor and the tun
 * device; closeService() releases the monitor; close() ends the server. The tun descriptor stays the platform's.
 * TunOptions: "address" (a string or an array of "addr/prefix") split into IPv4 and IPv6 prefixes (no prefix: /32 or
 * /128), "mtu" (1500 when absent), and one DNS server: the first IPv4 address plus one (172.30.77.1/30 gives
 * 172.30.77.2), none without an IPv4 address.
 */
public final class CommandServer {
    private final PlatformInterface platform;
    private boolean started, closed, serviceRunning;
    /** The default interface is only watched: no traffic is routed here. */
    private final InterfaceUpdateListener monitor = (name, index, expensive, constrained) -> {};

    CommandServer(PlatformInterface platform) { this.platform = platform; }

    public synchronized void start() throws Exception { if (closed) throw new IllegalStateException("command server closed"); started = true; }

    /** A running service is closed first, so a second call reloads. A failed start leaves no service running. */
    public synchronized void startOrReloadService(String config, OverrideOptions overrides) throws Exception {
        if (closed || !started) throw new IllegalStateException("command server not started");
        TunOptions tun = tunOptions(Libbox.parseConfig(config)); File base = Libbox.basePath();
        if (serviceRunning) closeService();
        Files.write(new File(base, "configuration.json").toPath(), config.getBytes(StandardCharsets.UTF_8));
        serviceRunning = true;
        try {
            platform.startDefaultInterfaceMonitor(monitor);
            int fd = platform.openTun(tun); if (fd < 0) throw new Exception("tun: invalid file descriptor " + fd);
        } catch (Exception e) { try { closeService(); } catch (Exception ignored) {} throw e; }
    }

    public synchronized void closeService() throws Exception {
        if (!serviceRunning) return;
        serviceRunning = false;
        platform.closeDefaultInterfaceMonitor(monitor);
    }

    /** Closes a running service (its errors are dropped) and ends the server; later calls do nothing. */
    public synchronized void close() { if (closed) return; try { closeService(); } catch (Exception ignored) {} closed = true; }

    static TunOptions tunOptions(JSONObject config) throws Exception {
        JSONArray inbounds = config.getJSONArray("inbounds"); JSONObject tun = null;
        for (int i = 0; i < inbounds.length() && tun == null; i++) { JSONObject inbound = inbounds.optJSONObject(i); if (inbound != null && "tun".equals(inbound.optString("type"))) tun = inbound; }
        if (tun == null) throw new Exception("invalid config: no tun inbound");
        List<String> addresses = new ArrayList<>(); JSONArray list = tun.optJSONArray("address");
        if (list != null) for (int i = 0; i < list.length(); i++) addresses.add(list.getString(i)); else if (tun.has("address")) addresses.add(tun.getString("address"));
        List<RoutePrefix> inet4 = new ArrayList<>(), inet6 = new ArrayList<>(); List<String> dns = new ArrayList<>();
        for (String entry : addresses) {
            int slash = entry.indexOf('/'); String address = slash < 0 ? entry : entry.substring(0, slash); boolean v6 = address.contains(":");
            int prefix; try { prefix = slash < 0 ? (v6 ? 128 : 32) : Integer.parseInt(entry.substring(slash + 1)); } catch (NumberFormatException e) { throw new Exception("invalid config: tun address " + entry); }
            if (prefix < 0 || prefix > (v6 ? 128 : 32) || address.isEmpty()) throw new Exception("invalid config: tun address " + entry);
            if (v6) { inet6.add(new RoutePrefix(address, prefix)); continue; }
            long value = ipv4(address); if (value < 0) throw new Exception("invalid config: tun address " + entry);
            inet4.add(new RoutePrefix(address, prefix));
            if (dns.isEmpty()) { long next = (value + 1) & 0xFFFFFFFFL; dns.add((next >> 24) + "." + ((next >> 16) & 255) + "." + ((next >> 8) & 255) + "." + (next & 255)); }
        }
        int mtu = tun.optInt("mtu", 1500); if (mtu <= 0) throw new Exception("invalid config: tun mtu " + mtu);
        return new TunOptions(mtu, inet4, inet6, dns);
    }

    /** Dotted-quad IPv4 as an unsigned value, or -1 when malformed (parsed by hand: no resolver involved). */
    private static long ipv4(String address) {
        String[] parts = address.split("\\.", -1); if (parts.length != 4) return -1; long value = 0;
        for (String part : parts) { if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit)) return -1; int octet = Integer.parseInt(part); if (octet > 255) return -1; value = value << 8 | octet; }
        return value;
    }
}
