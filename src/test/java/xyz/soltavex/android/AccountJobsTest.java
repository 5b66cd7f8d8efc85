package xyz.soltavex.android;

import static org.junit.Assert.*;

import host.Page;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    static final String LINK = "\"https://sub.examplevpn.example/to/" + AccountServer.DEMO_TOKEN + "\"";

    @Test public void importLink() throws Exception {
        Page page = Page.open();
        JSONObject answer = page.call("import", LINK);
        System.out.println(answer + "\n" + page.state() + "\n" + Page.server.log);
        assertTrue(answer.getBoolean("ok"));
    }
}
