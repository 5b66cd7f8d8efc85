package adapters;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Hands a list to the core as one of its iterators; kind names the element type. Only kind 1
 * (network interfaces, for NetworkInterfaceIterator) is in use. The list is copied, so later
 * changes to it are not seen.
 */
public final class ObjectList implements NetworkInterfaceIterator {
    public final int kind;
    private final List<?> items;
    private int index;

    public ObjectList(List<?> items, int kind) { this.items = List.copyOf(items); this.kind = kind; }

    @Override public boolean hasNext() { return index < items.size(); }
    @Override public NetworkInterface next() { if (!hasNext()) throw new NoSuchElementException(); return (NetworkInterface) items.get(index++); }
}
