// Stand-in: the TLS version lookup by Java name, handed on to okhttp3.TlsVersion.
package okhttp;

public final class TlsVersionLookup {
    private TlsVersionLookup() {}

    /** "TLSv1.3" gives TLS_1_3, and so on; an unknown name throws IllegalArgumentException. */
    public static TlsVersion forJavaName(String javaName) { return TlsVersion.valueOf(okhttp3.TlsVersion.forJavaName(javaName).name()); }
}
