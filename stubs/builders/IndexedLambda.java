// Stand-in: the client's small function objects, picked by index (5: peer certificates, 6: DNS on a network).
package builders;

import android.net.Network;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import okhttp3.Dns;

public final class IndexedLambda implements Supplier<Object>, Dns {
    private final int index;
    private final Object value;

    public IndexedLambda(int index, Object value) {
        if (index != 5 && index != 6) throw new IllegalArgumentException("No function " + index);
        this.index = index; this.value = value;
    }

    /** 5: the peer-certificate list given. */
    @Override public Object get() { if (index != 5) throw new UnsupportedOperationException("Function " + index + " supplies nothing"); return value; }

    /** 6: the addresses of hostname, resolved on the given network. */
    @Override public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (index != 6) throw new UnsupportedOperationException("Function " + index + " resolves nothing");
        return Arrays.asList(((Network) value).getAllByName(hostname));
    }
}
