// Stand-in: the HTTP request builder, filling an okhttp3 Request.Builder.
package builders;

import okhttp.ByteArrayRequestBody;
import okhttp3.Request;

public final class RequestBuilder {
    /** The okhttp3 builder that requests.Request builds. */
    public final Request.Builder delegate = new Request.Builder();

    /** Throws IllegalArgumentException when the URL is not a valid http or https URL. */
    public RequestBuilder url(String url) { delegate.url(url); return this; }

    /** Sets the header, replacing any earlier value of the same name. */
    public RequestBuilder header(String name, String value) { delegate.header(name, value); return this; }

    /** A null body suits GET; POST and the like need one (okhttp3 checks both ways). */
    public RequestBuilder method(String method, ByteArrayRequestBody body) { delegate.method(method, body); return this; }
}
