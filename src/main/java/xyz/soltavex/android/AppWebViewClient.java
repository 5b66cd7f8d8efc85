package xyz.soltavex.android;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

/**
 * Serves the app page from the assets, lets the WebView show only that page and the addresses that
 * loadUrlIfAllowed accepts, and tells the activity whether the app page is showing.
 */
public final class AppWebViewClient extends WebViewClient {
    public static final String HOST = "app.hushway.example";
    public final MainActivity activity;
    public AppWebViewClient(MainActivity activity) { this.activity = activity; }

    static boolean isAppPage(Uri uri) { return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) && uri.getPort() == -1; }

    /** A file missing from the assets answers 404 with no body, so nothing is asked of the network. */
    @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl(); if (!isAppPage(uri)) return null;
        String path = String.valueOf(uri.getPath()).replaceFirst("^/", "");
        String type = path.endsWith(".html") ? "text/html" : path.endsWith(".js") ? "text/javascript" : path.endsWith(".css") ? "text/css" : "application/octet-stream";
        try { return new WebResourceResponse(type, "UTF-8", activity.getAssets().open(path)); }
        catch (IOException e) { return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null); }
    }

    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (isAppPage(request.getUrl())) return false;
        // Other addresses load only through the activity's own check; a refused one is dropped.
        try { activity.loadUrlIfAllowed(request.getUrl().toString()); } catch (Exception ignored) {}
        return true;
    }

    @Override public void onPageStarted(WebView view, String url, Bitmap favicon) { activity.homePage = isAppPage(Uri.parse(url)); }
}
