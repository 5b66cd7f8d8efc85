/*
 * Reads lines from the given reader and returns true as soon as one equals READY, or false at end
 * of stream or once the line limit is reached.
 */
package xyz.soltavex.android;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.concurrent.Callable;

public final class ReadyWaiter implements Callable<Boolean> {
    public final BufferedReader reader;

    public ReadyWaiter(BufferedReader r) {
        this.reader = r;
    }

    @Override
    public final Boolean call() throws IOException {
        String line;
        // only the first 100 lines are inspected for the READY marker
        for (int lines = 0; (line = this.reader.readLine()) != null && lines++ < 100; ) {
            // The match is exact and case-sensitive, so a padded line does not count.
            if ("READY".equals(line)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
