// Stand-in: one HTTP call, run by okhttp3 on the client's OkHttpClient.
package calls;

import java.io.IOException;
import okhttp.HttpClient;
import okhttp.Response;
import requests.Request;

public final class RealCall {
    private final okhttp3.Call call;

    public RealCall(HttpClient client, Request request) { call = client.delegate.newCall(request.delegate); }

    /** Sends the request and returns the response; the caller must close it. */
    public Response execute() throws IOException { return new Response(call.execute()); }
}
