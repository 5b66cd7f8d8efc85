/*
 * Tests ConfigHelper moving locations from the sing-box config built from GOOD into an xray
 * config. Each moved location gets a loopback SOCKS inbound on one of the given ports, protected
 * by the password, and a routing rule linking in-N to out-N. In sing-box the location is replaced
 * by a socks outbound with the same tag that points at that port, leaving none for countOutbounds.
 */
package xray;

import static org.junit.Assert.*;
import static subscription.SubscriptionClientTest.*;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import subscription.SubscriptionClient;

public class ConfigHelperTest {
    @Test public void engineConfig() throws Exception {
        // Before conversion countOutbounds reports the two vless locations, NL and FI; the
        // hysteria2 DE location is not counted.
        var singbox = SubscriptionClient.buildSingboxConfig(new JSONObject(GOOD), "NL", 1, "s"); var o = singbox.getJSONArray("outbounds"); assertEquals(2, ConfigHelper.countOutbounds(singbox));
        var xray = ConfigHelper.buildEngineConfig(singbox, "xray", new ArrayList<>(List.of(7001, 7002)), "sec"); var out = xray.getJSONArray("outbounds");
        var in = "'listen':'127.0.0.1','port':700%d,'protocol':'socks','settings':{'auth':'password','udp':true,'accounts':[{'user':'xray','pass':'sec'}]}}";
        assertEquals(q(String.format("[{'tag':'in-0'," + in + ",{'tag':'in-1'," + in + "]", 1, 2)), xray.get("inbounds").toString());
        assertEquals(q("{'tag':'out-0','protocol':'vless','streamSettings':{'network':'tcp','security':'reality','realitySettings':{'serverName':'s1','publicKey':'PK','shortId':'ab'}},"
            + "'settings':{'vnext':[{'address':'n1','port':443,'users':[{'id':'u1','encryption':'none','flow':'v'}]}]}} {'network':'tcp','security':'tls','tlsSettings':{'serverName':'s2','alpn':['h2']}}"), j(out.get(0), out.getJSONObject(1).get("streamSettings")));
        assertEquals(q("{'type':'field','inboundTag':['in-1'],'outboundTag':'out-1'}"), xray.getJSONObject("routing").getJSONArray("rules").get(1).toString());
        // After conversion, FI is a SOCKS5 outbound on port 7002 with the same credentials, NL and
        // DE keep their places, and the count drops to 0.
        assertEquals(q("{'type':'socks','tag':'FI','server':'127.0.0.1','server_port':7002,'version':'5','username':'xray','password':'sec'} NL DE 0"), j(o.get(3), o.getJSONObject(2).get("tag"), o.getJSONObject(4).get("tag"), ConfigHelper.countOutbounds(singbox))); }
}
