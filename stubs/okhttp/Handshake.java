// Stand-in: a TLS handshake record (version, cipher suite, local and peer certificates).
package okhttp;

import java.util.List;
import java.util.function.Supplier;

public final class Handshake {
    public final TlsVersion tlsVersion;
    public final CipherSuite cipherSuite;
    public final List<?> localCertificates;
    private final Supplier<?> peerCertificates;

    public Handshake(TlsVersion tlsVersion, CipherSuite cipherSuite, List<?> localCertificates, Supplier<?> peerCertificates) {
        this.tlsVersion = tlsVersion; this.cipherSuite = cipherSuite; this.localCertificates = localCertificates; this.peerCertificates = peerCertificates;
    }

    public List<?> peerCertificates() { return (List<?>) peerCertificates.get(); }
}
