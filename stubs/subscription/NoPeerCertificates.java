// Stand-in: the empty peer-certificate list of a handshake whose peer was not verified.
package subscription;

import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;

public final class NoPeerCertificates {
    public static final List<Certificate> certificates = Collections.emptyList();

    private NoPeerCertificates() {}
}
