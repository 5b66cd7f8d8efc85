// Stand-in: a response body, read through okhttp3's body and okio's source.
package okhttp;

import java.io.Closeable;
import media.MediaTypes;
import okio.BufferedSource;

public abstract class ResponseBody implements Closeable {
    /** The Content-Type, or null when there is none. */
    public abstract MediaType contentType();
    /** The length in bytes, or -1 when unknown. */
    public abstract long contentLength();
    public abstract BufferedSource source();
    @Override public void close() {}

    static ResponseBody of(okhttp3.ResponseBody body) {
        return new ResponseBody() {
            @Override public MediaType contentType() { okhttp3.MediaType type = body.contentType(); return type == null ? null : MediaTypes.parse(type.toString()); }
            @Override public long contentLength() { return body.contentLength(); }
            @Override public BufferedSource source() { return body.source(); }
            @Override public void close() { body.close(); }
        };
    }
}
