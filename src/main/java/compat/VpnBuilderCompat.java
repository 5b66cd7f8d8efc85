package compat;

import android.net.VpnService;

/** Builder settings that exist from API 29. */
public final class VpnBuilderCompat {
    /** The tunnel itself is not metered; the underlying network decides. */
    public static void configure(VpnService.Builder builder) { builder.setMetered(false); }
}
