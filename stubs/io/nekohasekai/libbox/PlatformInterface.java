// Stand-in for the sing-box core library: what the core asks of the platform (the project answers it through a Proxy).
package io.nekohasekai.libbox;

/**
 * The methods whose names the project's handler answers. The stand-in core calls only
 * startDefaultInterfaceMonitor, openTun and closeDefaultInterfaceMonitor. The project refuses the
 * last six ("Disabled") and never reads their arguments, so they are declared without any.
 */
public interface PlatformInterface {
    /** Keeps the socket with this file descriptor out of the tunnel. */
    void autoDetectInterfaceControl(int fd) throws Exception;
    /** Builds the tun device and returns its raw file descriptor; the platform keeps ownership. */
    int openTun(TunOptions options) throws Exception;
    /** ipProtocol is the IPPROTO_* number (6 TCP, 17 UDP). */
    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception;
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    NetworkInterfaceIterator getInterfaces() throws Exception;
    boolean usePlatformAutoDetectInterfaceControl() throws Exception;
    WIFIState readWIFIState() throws Exception;
    String tailscaleHostname() throws Exception;
    void createBridge() throws Exception;
    void readSystemSSHHostKey() throws Exception;
    void lookupUser() throws Exception;
    void lookupSFTPServer() throws Exception;
    void openShellSession() throws Exception;
    void checkPlatformShell() throws Exception;
}
