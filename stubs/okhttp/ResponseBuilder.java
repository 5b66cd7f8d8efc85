// Stand-in: the response builder, which copies a response with another body.
package okhttp;

public final class ResponseBuilder {
    public ResponseBody body;
    private final int code;

    ResponseBuilder(int code, ResponseBody body) { this.code = code; this.body = body; }

    public Response build() { return new Response(code, body); }
}
