// Stand-in: Kotlin's array helpers, carried under this name.
package subscription;

import java.util.Arrays;

public final class UserVisibleException {
    private UserVisibleException() {}

    /** A copy of bytes[fromIndex, toIndex); toIndex past the end throws IndexOutOfBoundsException. */
    public static byte[] copyOfRange(byte[] bytes, int fromIndex, int toIndex) {
        if (toIndex > bytes.length) throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + bytes.length + ").");
        return Arrays.copyOfRange(bytes, fromIndex, toIndex);
    }
}
