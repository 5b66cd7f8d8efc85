/*
 * Opens the main screen through the Page helper and checks, in one sequence, the loaded URL, the
 * registered bridge, how the WebViewClient serves assets, the periodic state pushes and Back.
 * request() fakes a WebResourceRequest with a dynamic proxy that answers only getUrl and returns
 * null for every other method.
 */
package xyz.soltavex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import host.Page;
import java.lang.reflect.Proxy;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen: the page served from the assets, the bridge, the state pushes and Back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static WebResourceRequest request(String url) { return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null); }

    @Test public void mainScreen() throws Exception {
        Page page = Page.open(); MainActivity activity = page.activity;
        assertEquals("https://app.hushway.example/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertSame(page.bridge, shadowOf(activity.webView).getJavascriptInterface("Native"));
        AppWebViewClient client = (AppWebViewClient) shadowOf(activity.webView).getWebViewClient();
        // The client serves the app's own host from the assets. An existing file comes back as
        // text/html containing window.setState, and a missing one as a 404 response.
        WebResourceResponse index = client.shouldInterceptRequest(activity.webView, request("https://app.hushway.example/index.html"));
        assertTrue(new String(index.getData().readAllBytes(), "UTF-8").contains("window.setState") && index.getMimeType().equals("text/html"));
        assertEquals(404, client.shouldInterceptRequest(activity.webView, request("https://app.hushway.example/missing.js")).getStatusCode());
        // A URL on another host gets null, which leaves the load to the WebView itself.
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://t.me/ExampleSupport")));
        // Counting the scripts first means only pushes made during the next three seconds of
        // looper time are counted. Exactly three of them must be setState calls.
        int pushed = Page.scripts(0).size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(3, Page.scripts(pushed).stream().filter(script -> script.startsWith("window.setState({")).count());
        // Back asks the page to go home through window.goHome() instead of finishing the activity.
        activity.onBackPressed();
        assertEquals("window.goHome()", shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
    }
}
