// Stand-in: a request body of the first byteCount bytes of an array, as an okhttp3 RequestBody.
package okhttp;

import java.io.IOException;
import okhttp3.RequestBody;
import okio.BufferedSink;

public final class ByteArrayRequestBody extends RequestBody {
    private final MediaType type;
    private final int byteCount;
    private final byte[] content;

    public ByteArrayRequestBody(MediaType type, int byteCount, byte[] content) { this.type = type; this.byteCount = byteCount; this.content = content; }

    @Override public okhttp3.MediaType contentType() { return type == null ? null : okhttp3.MediaType.parse(type.toString()); }
    @Override public long contentLength() { return byteCount; }
    @Override public void writeTo(BufferedSink sink) throws IOException { sink.write(content, 0, byteCount); }
}
