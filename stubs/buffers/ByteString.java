// Stand-in: an immutable byte string.
package buffers;

public final class ByteString {
    public static final ByteString EMPTY = new ByteString(new byte[0]);
    private final byte[] data;

    /** Wraps data without copying it, so the caller must not change it afterwards. */
    public ByteString(byte[] data) { this.data = data; }

    public int size() { return data.length; }

    public byte getByte(int index) { return data[index]; }
}
