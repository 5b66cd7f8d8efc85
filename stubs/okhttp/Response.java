// Stand-in: an HTTP response (status code and body) read from an okhttp3 response.
package okhttp;

import java.io.Closeable;

public final class Response implements Closeable {
    public final int code;
    public final ResponseBody body;

    public Response(okhttp3.Response response) { this(response.code(), response.body() == null ? null : ResponseBody.of(response.body())); }

    Response(int code, ResponseBody body) { this.code = code; this.body = body; }

    public ResponseBuilder newBuilder() { return new ResponseBuilder(code, body); }

    /** Closes the body, which releases the connection. */
    @Override public void close() { if (body != null) body.close(); }
}
