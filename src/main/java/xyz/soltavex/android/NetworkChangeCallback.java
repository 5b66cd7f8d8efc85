/*
 * Reacts to any reported network change (a network becoming available or lost, or changing its
 * capabilities or link properties) by passing the same service to TunnelService.reconnectIfActive,
 * which decides whether anything happens.
 */
package xyz.soltavex.android;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final TunnelService service;
    public NetworkChangeCallback(TunnelService service) { this.service = service; }
    /**
     * Each override ignores its Network argument; only the fact that something changed is passed
     * on.
     */
    @Override public void onAvailable(Network network) { TunnelService.reconnectIfActive(service); }
    @Override public void onLost(Network network) { TunnelService.reconnectIfActive(service); }
    @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { TunnelService.reconnectIfActive(service); }
    @Override public void onLinkPropertiesChanged(Network network, LinkProperties lp) { TunnelService.reconnectIfActive(service); }
}
