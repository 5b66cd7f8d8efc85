// Stand-in for the sing-box core library: an iterator over strings handed across the library boundary.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();
    String next();
}
