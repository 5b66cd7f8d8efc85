// Stand-in: a growable byte buffer, held in an okio.Buffer, with its size as a public field.
package buffers;

public final class Buffer {
    /** The number of bytes held. */
    public long size;
    private final okio.Buffer data = new okio.Buffer();

    /** Appends the four bytes of value, most significant first. */
    public Buffer writeInt(int value) { data.writeInt(value); size = data.size(); return this; }

    /** Moves every byte of source to the end of this buffer, leaving source empty; returns the count. */
    public long writeAll(Buffer source) { long count = source.data.size(); data.write(source.data, count); source.size = 0; size = data.size(); return count; }
}
