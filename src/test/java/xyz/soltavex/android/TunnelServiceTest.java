/*
 * Checks which class classifyError picks from an exception's message, with mixed-case words
 * matching: permission wins over timeout, timeout over config, and a message with none of them
 * falls back to NETWORK.
 */
package xyz.soltavex.android;

import static org.junit.Assert.*;
import static subscription.SubscriptionClientTest.j;
import static xyz.soltavex.android.TunnelService.classifyError;
import org.junit.Test;

public class TunnelServiceTest {
    @Test public void errorClasses() {
        assertEquals("PERMISSION TIMEOUT CONFIG NETWORK", j(classifyError(new Exception("Timeout: Permission denied")), classifyError(new Exception("config TIMEOUT")),
            classifyError(new Exception("bad Config")), classifyError(new Exception("reset")))); }
}
