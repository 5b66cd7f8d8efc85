// Stand-in: the HTTP client's small list and duration helpers.
package httputil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class Util {
    private Util() {}

    /** An unmodifiable copy of the elements; null gives an empty list. */
    public static <T> List<T> immutableListOf(T[] elements) { return elements == null ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(elements.clone())); }

    /** The duration in milliseconds, as a client timeout; negative, too large or rounding to 0 throws IllegalArgumentException. */
    public static int checkDuration(long duration, TimeUnit unit) {
        if (duration < 0L) throw new IllegalArgumentException("timeout < 0");
        long millis = unit.toMillis(duration);
        if (millis > Integer.MAX_VALUE) throw new IllegalArgumentException("timeout too large.");
        if (millis == 0L && duration > 0L) throw new IllegalArgumentException("timeout too small.");
        return (int) millis;
    }
}
