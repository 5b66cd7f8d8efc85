// Stand-in for the sing-box core library: an iterator over the tunnel's address prefixes.
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();
    RoutePrefix next();
}
