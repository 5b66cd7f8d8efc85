// Stand-in: the byte-range check of the client's buffers.
package httputil;

public final class Bounds {
    private Bounds() {}

    /** Throws ArrayIndexOutOfBoundsException unless [offset, offset + byteCount) lies within size. */
    public static void checkOffsetAndCount(long size, long offset, long byteCount) {
        if ((offset | byteCount) < 0L || offset > size || size - offset < byteCount) throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
    }
}
