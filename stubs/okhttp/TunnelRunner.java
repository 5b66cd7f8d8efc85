// Stand-in: the HTTP protocol versions of a status line.
package okhttp;

public enum TunnelRunner {
    HTTP_1_0("http/1.0"), HTTP_1_1("http/1.1");

    private final String protocol;

    TunnelRunner(String protocol) { this.protocol = protocol; }

    @Override public String toString() { return protocol; }
}
