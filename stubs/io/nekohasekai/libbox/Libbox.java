// Stand-in for the sing-box core library: its static entry points, only those the project calls.
package io.nekohasekai.libbox;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class Libbox {
    private static volatile SetupOptions options;
    private Libbox() {}

    /** Keeps the options for later services and makes the base path directory (where configuration.json goes). */
    public static void setup(SetupOptions setupOptions) throws Exception {
        if (setupOptions.basePath == null || setupOptions.basePath.isEmpty()) throw new IllegalArgumentException("setup: empty base path");
        File base = new File(setupOptions.basePath); if (!base.isDirectory() && !base.mkdirs()) throw new IOException("setup: cannot create " + base);
        options = setupOptions;
    }

    /** Parses the config; it must be a JSON object with non-empty inbounds and outbounds arrays. Every failure names "config". */
    public static void checkConfig(String config) throws Exception { parseConfig(config); }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) { return new CommandServer(platform); }

    public static WIFIState newWIFIState(String ssid, String bssid) { return new WIFIState(ssid, bssid); }

    static JSONObject parseConfig(String config) throws Exception {
        JSONObject json;
        try { if (config == null) throw new JSONException("null"); json = new JSONObject(config); } catch (JSONException e) { throw new Exception("invalid config: not a JSON object", e); }
        for (String key : new String[]{"inbounds", "outbounds"}) if (json.optJSONArray(key) == null || json.optJSONArray(key).length() == 0) throw new Exception("invalid config: no " + key);
        return json;
    }

    static File basePath() {
        SetupOptions current = options; if (current == null) throw new IllegalStateException("core not set up: call Libbox.setup first");
        return new File(current.basePath);
    }
}
