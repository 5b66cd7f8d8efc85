// Stand-in: a response body that keeps its type and length but cannot be read (OkHttp 4.12 has none).
package httputil;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;
import okio.Timeout;

public final class UnreadableResponseBody extends ResponseBody {
    private final MediaType mediaType;
    private final long contentLength;

    public UnreadableResponseBody(MediaType mediaType, long contentLength) { this.mediaType = mediaType; this.contentLength = contentLength; }

    @Override public MediaType contentType() { return mediaType; }
    @Override public long contentLength() { return contentLength; }
    @Override public BufferedSource source() {
        return Okio.buffer(new Source() {
            @Override public long read(okio.Buffer sink, long byteCount) { throw new IllegalStateException("Unreadable ResponseBody: this response's body was taken away and cannot be read"); }
            @Override public Timeout timeout() { return Timeout.NONE; }
            @Override public void close() {}
        });
    }
}
