package host;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.HostShadows.HostWebView;
import standin.AccountServer;
import xyz.soltavex.android.Bridge;

/**
 * The start: the app on the Robolectric phone with the stand-ins. Page calls come as lines
 * "type payload" from the named file or standard input (payload: JSON, or plain text sent as a JSON
 * string; none sends {}); every answer, pushed state and loaded address is printed.
 */
public final class Start {
    public static void main(String[] args) throws Exception {
        // The session runs in Robolectric's sandbox, which loads its own copy of this class.
        if (args.length > 0) System.setProperty("start.calls", args[0]);
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        int urls, scripts;

        @Test public void run() throws Exception {
            Page page = Page.open();
            System.out.println("Приложение запущено. Ссылка подписки стенда: https://sub.examplevpn.example/to/" + AccountServer.DEMO_TOKEN);
            print();
            String source = System.getProperty("start.calls");
            try (BufferedReader in = new BufferedReader(source == null ? new InputStreamReader(System.in, StandardCharsets.UTF_8) : new FileReader(source, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim(); if (line.isEmpty() || line.startsWith("#")) continue;
                    String[] parts = line.split("\\s+", 2); String payload = parts.length > 1 ? parts[1] : "{}";
                    if (!Bridge.isCompleteJson(payload)) payload = JSONObject.quote(payload);
                    System.out.println("> " + parts[0] + " " + payload);
                    page.call(parts[0], payload);
                    print();
                }
            }
        }

        /** Everything new the page got, and each address the WebView was told to load. */
        void print() {
            String state = null;
            for (String script : Page.scripts(scripts)) { scripts++; if (script.startsWith("window.setState(")) state = script; else System.out.println("answer: " + script); }
            if (state != null) System.out.println("state: " + state.substring(16, state.length() - 1));
            synchronized (HostWebView.urls) { for (; urls < HostWebView.urls.size(); urls++) System.out.println("url: " + HostWebView.urls.get(urls)); }
        }
    }
}
