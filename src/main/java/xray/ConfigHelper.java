/*
 * Moves each vless outbound of a sing-box config into a generated Xray config. countOutbounds
 * tells the caller how many local ports to pick, and buildEngineConfig uses them in order. For
 * each outbound it adds an Xray SOCKS inbound, a vless outbound and a routing rule joining the
 * two. The same USER and secret appear on both sides, so sing-box's replacement socks outbound can
 * log in to Xray's inbound.
 */
package xray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splits vless outbounds off to Xray: each one gets a local SOCKS inbound in Xray, and sing-box
 * reaches it through a socks outbound to that port, guarded by a shared secret.
 */
public final class ConfigHelper {
    public static final String USER = "xray";

    /** The outbounds that Xray carries. */
    public static int countOutbounds(JSONObject singbox) throws JSONException {
        JSONArray outbounds = singbox.getJSONArray("outbounds"); int count = 0;
        for (int i = 0; i < outbounds.length(); i++) if ("vless".equals(outbounds.getJSONObject(i).optString("type"))) count++;
        return count;
    }

    /**
     * Returns Xray's config and rewrites the carried outbounds of the sing-box config in place into
     * socks outbounds to 127.0.0.1 on the matching port, keeping their tags. ports holds one port
     * per carried outbound, in config order.
     */
    public static JSONObject buildEngineConfig(JSONObject singbox, String engine, ArrayList<Integer> ports, String secret) throws JSONException {
        JSONArray outbounds = singbox.getJSONArray("outbounds"), inbounds = new JSONArray(), xrayOutbounds = new JSONArray(), rules = new JSONArray();
        // i walks every outbound while n counts only vless ones and indexes ports, so a ports list
        // shorter than the vless count throws from ports.get.
        for (int i = 0, n = 0; i < outbounds.length(); i++) {
            JSONObject source = outbounds.getJSONObject(i);
            if (!"vless".equals(source.optString("type"))) continue;
            // For outbounds [direct, vless, vless], the second gets ports[0] with in-0 and out-0,
            // and the third gets ports[1] with in-1 and out-1.
            int port = ports.get(n); String in = "in-" + n, out = "out-" + n++;
            inbounds.put(new JSONObject().put("tag", in).put("listen", "127.0.0.1").put("port", port).put("protocol", "socks")
                    .put("settings", new JSONObject().put("auth", "password").put("udp", true).put("accounts", new JSONArray().put(new JSONObject().put("user", USER).put("pass", secret)))));
            JSONObject user = new JSONObject().put("id", source.getString("uuid")).put("encryption", "none");
            if (!source.optString("flow").isEmpty()) user.put("flow", source.getString("flow"));
            JSONObject tls = source.optJSONObject("tls"), reality = tls == null ? null : tls.optJSONObject("reality"), utls = tls == null ? null : tls.optJSONObject("utls");
            JSONObject stream = new JSONObject().put("network", "tcp");
            if (tls != null && tls.optBoolean("enabled")) {
                boolean useReality = reality != null && reality.optBoolean("enabled");
                // The TLS name falls back to the server address when server_name is missing, and
                // the utls fingerprint defaults to chrome.
                JSONObject settings = new JSONObject().put("serverName", tls.optString("server_name", source.getString("server")));
                if (utls != null && utls.optBoolean("enabled")) settings.put("fingerprint", utls.optString("fingerprint", "chrome"));
                // Reality takes the public key and short id and leaves out alpn. Plain TLS keeps
                // alpn, wrapping a single string in an array.
                if (useReality) settings.put("publicKey", reality.getString("public_key")).put("shortId", reality.optString("short_id"));
                else if (tls.has("alpn")) settings.put("alpn", tls.get("alpn") instanceof JSONArray ? tls.getJSONArray("alpn") : new JSONArray().put(tls.getString("alpn")));
                stream.put("security", useReality ? "reality" : "tls").put(useReality ? "realitySettings" : "tlsSettings", settings);
            }
            xrayOutbounds.put(new JSONObject().put("tag", out).put("protocol", "vless").put("streamSettings", stream)
                    .put("settings", new JSONObject().put("vnext", new JSONArray().put(new JSONObject().put("address", source.getString("server")).put("port", source.getInt("server_port")).put("users", new JSONArray().put(user))))));
            rules.put(new JSONObject().put("type", "field").put("inboundTag", new JSONArray().put(in)).put("outboundTag", out));
            // Replacing at the same index keeps the outbound order and tag, so sing-box rules that
            // name the tag now reach the local SOCKS port.
            outbounds.put(i, new JSONObject().put("type", "socks").put("tag", source.getString("tag")).put("server", "127.0.0.1").put("server_port", port).put("version", "5").put("username", USER).put("password", secret));
        }
        // Logging is switched off, and routing only pairs each inbound with its own outbound.
        return new JSONObject().put("log", new JSONObject().put("loglevel", "none")).put("inbounds", inbounds).put("outbounds", xrayOutbounds).put("routing", new JSONObject().put("rules", rules));
    }
}
