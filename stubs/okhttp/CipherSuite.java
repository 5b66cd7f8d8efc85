// Stand-in: a TLS cipher suite, named as okhttp3.CipherSuite names it.
package okhttp;

public final class CipherSuite {
    public static final Companion Companion = new Companion();
    public final String javaName;

    private CipherSuite(String javaName) { this.javaName = javaName; }

    @Override public String toString() { return javaName; }

    public static final class Companion {
        private Companion() {}
        /** SSL_ and TLS_ prefixes name the same suite; the canonical name is kept. */
        public CipherSuite forJavaName(String javaName) { return new CipherSuite(okhttp3.CipherSuite.forJavaName(javaName).javaName()); }
    }
}
