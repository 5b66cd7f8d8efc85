// Stand-in: the HTTP client's builder, its settings as public fields (OkHttp's defaults).
package okhttp;

import java.net.Proxy;
import javax.net.SocketFactory;
import okhttp3.ConnectionPool;
import okhttp3.Dns;

public final class HttpClientBuilder implements Cloneable {
    public SocketFactory socketFactory = SocketFactory.getDefault();
    public Dns dns = Dns.SYSTEM;
    public Proxy proxy;
    /** Kept only so that setters can reset it: okhttp3 keeps its own route database. */
    public Object routeDatabase;
    public boolean followRedirects = true, followSslRedirects = true, retryOnConnectionFailure = true;
    /** Milliseconds; 0 means no timeout. */
    public int connectTimeout = 10_000, readTimeout = 10_000, callTimeout = 0;
    /** Shared by clients made from one another, as OkHttp's newBuilder() does. */
    ConnectionPool connectionPool;

    HttpClientBuilder copy() { try { return (HttpClientBuilder) clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); } }
}
