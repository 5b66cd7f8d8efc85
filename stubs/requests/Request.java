// Stand-in: an HTTP request, built by okhttp3 from a RequestBuilder.
package requests;

import builders.RequestBuilder;

public final class Request {
    /** The okhttp3 request that RealCall sends. */
    public final okhttp3.Request delegate;

    public Request(RequestBuilder builder) { delegate = builder.delegate.build(); }
}
