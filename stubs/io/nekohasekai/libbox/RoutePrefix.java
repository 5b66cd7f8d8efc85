// Stand-in for the sing-box core library: one address with its prefix length, e.g. 172.30.77.1/30.
package io.nekohasekai.libbox;

public final class RoutePrefix {
    private final String address; private final int prefix;
    RoutePrefix(String address, int prefix) { this.address = address; this.prefix = prefix; }
    public String address() { return address; }
    public int prefix() { return prefix; }
    @Override public String toString() { return address + "/" + prefix; }
}
