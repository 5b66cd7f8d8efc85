// Stand-in for the sing-box core library: what the core asks the platform's tun device to carry.
package io.nekohasekai.libbox;

import java.util.List;
import java.util.NoSuchElementException;

import lists.StringList;

/** Built by CommandServer from the config's tun inbound; every getter hands out a fresh iterator. */
public final class TunOptions {
    private final int mtu; private final List<RoutePrefix> inet4, inet6; private final List<String> dns;
    TunOptions(int mtu, List<RoutePrefix> inet4, List<RoutePrefix> inet6, List<String> dns) { this.mtu = mtu; this.inet4 = List.copyOf(inet4); this.inet6 = List.copyOf(inet6); this.dns = List.copyOf(dns); }
    public int getMTU() { return mtu; }
    public RoutePrefixIterator getInet4Address() { return new Prefixes(inet4); }
    public RoutePrefixIterator getInet6Address() { return new Prefixes(inet6); }
    public StringIterator getDNSServerAddress() { return new StringList(dns); }

    private static final class Prefixes implements RoutePrefixIterator {
        private final List<RoutePrefix> items; private int index;
        Prefixes(List<RoutePrefix> items) { this.items = items; }
        @Override public boolean hasNext() { return index < items.size(); }
        @Override public RoutePrefix next() { if (!hasNext()) throw new NoSuchElementException(); return items.get(index++); }
    }
}
