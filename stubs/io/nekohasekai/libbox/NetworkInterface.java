// Stand-in for the sing-box core library: one platform network interface as the platform reports it.
package io.nekohasekai.libbox;

/** Only the setters the platform side calls; the stand-in core keeps the values and reads none of them. */
public final class NetworkInterface {
    private String name = ""; private int index, mtu, flags, type; private boolean metered;
    private StringIterator addresses, dnsServer, gateway;
    public void setName(String name) { this.name = name; }
    public void setIndex(int index) { this.index = index; }
    public void setMTU(int mtu) { this.mtu = mtu; }
    /** Linux IFF_* bits. */
    public void setFlags(int flags) { this.flags = flags; }
    /** 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other. */
    public void setType(int type) { this.type = type; }
    public void setAddresses(StringIterator addresses) { this.addresses = addresses; }
    public void setDNSServer(StringIterator dnsServer) { this.dnsServer = dnsServer; }
    public void setGateway(StringIterator gateway) { this.gateway = gateway; }
    public void setMetered(boolean metered) { this.metered = metered; }
    @Override public String toString() { return name + "#" + index; }
}
