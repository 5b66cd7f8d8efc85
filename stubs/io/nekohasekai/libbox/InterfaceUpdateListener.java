// Stand-in for the sing-box core library: receives the platform's default network interface.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    /** name "" and index -1 mean no default interface. */
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
