// Stand-in: the HTTP client, handing calls on to okhttp3.
package okhttp;

import java.util.concurrent.TimeUnit;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public final class HttpClient {
    public final ConnectionPool connectionPool;
    /** The okhttp3 client that RealCall runs calls on. */
    public final OkHttpClient delegate;
    private final HttpClientBuilder settings;

    public HttpClient(HttpClientBuilder builder) {
        settings = builder.copy();
        connectionPool = settings.connectionPool = builder.connectionPool != null ? builder.connectionPool : new ConnectionPool();
        OkHttpClient.Builder b = new OkHttpClient.Builder().connectionPool(connectionPool).proxy(settings.proxy)
                .followRedirects(settings.followRedirects).followSslRedirects(settings.followSslRedirects).retryOnConnectionFailure(settings.retryOnConnectionFailure)
                .connectTimeout(settings.connectTimeout, TimeUnit.MILLISECONDS).readTimeout(settings.readTimeout, TimeUnit.MILLISECONDS).callTimeout(settings.callTimeout, TimeUnit.MILLISECONDS);
        if (settings.socketFactory != null) b.socketFactory(settings.socketFactory);
        if (settings.dns != null) b.dns(settings.dns);
        delegate = b.build();
    }

    /** A builder with this client's settings, sharing its connection pool. */
    public HttpClientBuilder newBuilder() { return settings.copy(); }
}
