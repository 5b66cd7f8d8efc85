// Stand-in: the HTTP client's list copy for certificate arrays, which may be null (okhttp3.internal.Util's own refuses null).
package httputil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Util {
    private Util() {}

    /** An unmodifiable copy of the elements; null gives an empty list. */
    public static <T> List<T> immutableListOf(T[] elements) { return elements == null ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(elements.clone())); }
}
