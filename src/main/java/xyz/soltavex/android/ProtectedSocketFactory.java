/*
 * Creates sockets bound to one Android network before they connect, so their traffic goes out on
 * that network. Each connecting overload resolves a host name if needed and then goes through the
 * no-argument createSocket(), so every socket it returns has been bound to the network first.
 */
package xyz.soltavex.android;

import android.net.Network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/** Sockets bound to one network, so API requests never enter the app's own tunnel. */
public final class ProtectedSocketFactory extends SocketFactory {
    /**
     * The network every socket from this factory is bound to; it is set once in the constructor.
     */
    public final Network network;
    public ProtectedSocketFactory(Network network) { this.network = network; }

    /**
     * Network.bindSocket needs a socket that is not yet connected, so binding has to happen here,
     * before any connect.
     */
    @Override public Socket createSocket() throws IOException { Socket socket = new Socket(); network.bindSocket(socket); return socket; }
    @Override public Socket createSocket(String host, int port) throws IOException { return createSocket(InetAddress.getByName(host), port); }
    @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException { return createSocket(InetAddress.getByName(host), port, localHost, localPort); }
    @Override public Socket createSocket(InetAddress host, int port) throws IOException { Socket socket = createSocket(); socket.connect(new InetSocketAddress(host, port)); return socket; }
    /**
     * The local address is bound after the network binding and before connect, because a socket
     * cannot take a local bind once it is connected.
     */
    @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException { Socket socket = createSocket(); socket.bind(new InetSocketAddress(localAddress, localPort)); socket.connect(new InetSocketAddress(address, port)); return socket; }
}
