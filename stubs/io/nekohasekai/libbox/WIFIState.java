// Stand-in for the sing-box core library: the current Wi-Fi network's SSID and BSSID ("" when unknown).
package io.nekohasekai.libbox;

public final class WIFIState {
    private final String ssid, bssid;
    WIFIState(String ssid, String bssid) { this.ssid = ssid == null ? "" : ssid; this.bssid = bssid == null ? "" : bssid; }
}
