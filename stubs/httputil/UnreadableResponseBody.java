// Stand-in: a response body that keeps its type and length but cannot be read.
package httputil;

import okhttp.MediaType;
import okhttp.ResponseBody;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;
import okio.Timeout;

public final class UnreadableResponseBody extends ResponseBody implements Source {
    private final MediaType mediaType;
    private final long contentLength;

    public UnreadableResponseBody(MediaType mediaType, long contentLength) { this.mediaType = mediaType; this.contentLength = contentLength; }

    @Override public MediaType contentType() { return mediaType; }
    @Override public long contentLength() { return contentLength; }
    @Override public BufferedSource source() { return Okio.buffer(this); }
    @Override public long read(okio.Buffer sink, long byteCount) { throw new IllegalStateException("Unreadable ResponseBody: this response's body was taken away and cannot be read"); }
    @Override public Timeout timeout() { return Timeout.NONE; }
    @Override public void close() {}
}
