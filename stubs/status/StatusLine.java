// Stand-in: a parsed HTTP status line.
package status;

import okhttp.TunnelRunner;

public final class StatusLine {
    public final TunnelRunner protocol;
    public final int code;
    public final String message;

    public StatusLine(TunnelRunner protocol, int code, String message) { this.protocol = protocol; this.code = code; this.message = message; }
}
