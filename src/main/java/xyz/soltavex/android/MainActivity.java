/*
 * Hosts the app's web UI in a single locked-down WebView and links it to native code. The page
 * calls into a Bridge exposed as "Native". stateUpdater, posted on the main looper, drives
 * periodic updates, and pushState sends App.getStatus into the page's window.setState. The
 * activity also receives the result of the VPN permission request. On resume it clears expired
 * copied text and starts an update check no more often than the interval allows. loadUrlIfAllowed
 * is the only path here that navigates the WebView to an address other than the start page.
 */
package xyz.soltavex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.net.URI;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    public WebView webView;
    public Bridge bridge;
    public boolean homePage=false;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final PeriodicRunnable stateUpdater = new PeriodicRunnable(0, this);

    @SuppressWarnings("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Creates the WebView in code and makes it fill a FrameLayout (-1 is MATCH_PARENT); the
        // inset listener is attached to that root layout.
        webView=new WebView(this);webView.setBackgroundColor(0xFF101113);FrameLayout root=new FrameLayout(this);root.addView(webView,new FrameLayout.LayoutParams(-1,-1));setContentView(root);
        root.setOnApplyWindowInsetsListener(new WindowInsetsListener());
        WebView.setWebContentsDebuggingEnabled(false); WebSettings settings = webView.getSettings();
        // File and content access, mixed content, pop-up windows, saved form data and cookies are
        // all turned off. JavaScript and DOM storage stay on because the page needs them.
        settings.setJavaScriptEnabled(true);settings.setDomStorageEnabled(true);settings.setAllowFileAccess(false);settings.setAllowContentAccess(false);settings.setAllowFileAccessFromFileURLs(false);settings.setAllowUniversalAccessFromFileURLs(false);settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);settings.setJavaScriptCanOpenWindowsAutomatically(false);settings.setSupportMultipleWindows(false);settings.setSaveFormData(false);CookieManager.getInstance().setAcceptCookie(false);
        bridge=new Bridge(this); webView.addJavascriptInterface(bridge, "Native"); webView.setWebViewClient(new AppWebViewClient(this)); webView.setWebChromeClient(new WebChromeClient());
        // The state updater is posted only after the bridge and page are in place, so its first
        // run finds a ready WebView.
        webView.loadUrl("https://app.hushway.example/index.html"); handler.post(stateUpdater);
    }
    /**
     * The status JSON is inserted into the script as an object literal; any failure, such as an
     * early startup error, is ignored.
     */
    public void pushState(){try{JSONObject status = App.instance.getStatus();webView.evaluateJavascript("window.setState(" + status + ")", null);}catch(Exception ignored){}}
    /**
     * Request code 11 is the VPN permission request. On approval the tunnel service is started
     * with the "connect" action; on refusal the error is set, logged and pushed to the page at
     * once.
     */
    @Override public void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data); if(request==11){ if(result==RESULT_OK)startForegroundService(new Intent(this,TunnelService.class).setAction("connect")); else{App.instance.error="Разрешение на VPN не выдано";App.instance.addEvent("VPN_PERMISSION_DECLINED");pushState();}}}
    /**
     * While the page reports it is on its home screen, Back is handed to the page's goHome()
     * instead of closing the activity.
     */
    @Override public void onBackPressed(){ if(homePage)webView.evaluateJavascript("window.goHome()",null);else super.onBackPressed();}

    @Override public void onResume(){
        super.onResume();
        // Once elapsedRealtime reaches the deadline stored in copiedAt, the copied text is
        // cleared.
        if(ClipboardGuard.copiedText!=null&&SystemClock.elapsedRealtime()>=ClipboardGuard.copiedAt)ClipboardGuard.clearCopiedText();
        // At most one update check every six hours.
        synchronized(UpdateManager.class){
            // lastCheckMillis is written inside the lock before the task starts, so two quick resumes
            // cannot both start a check.
            if(UpdateManager.busy||System.currentTimeMillis()-UpdateManager.lastCheckMillis<21600000L)return;
            // The interval is 21600000 ms, which is 6 × 60 × 60 × 1000.
            UpdateManager.lastCheckMillis=System.currentTimeMillis();
        }
        UpdateManager.executor.execute(new BackgroundTask(1));
    }

    @Override public void onWindowFocusChanged(boolean focused){
        super.onWindowFocusChanged(focused);
        if(focused&&ClipboardGuard.copiedText!=null&&SystemClock.elapsedRealtime()>=ClipboardGuard.copiedAt)ClipboardGuard.clearCopiedText();
    }

    @Override
    public void onDestroy() {
        // Pending state updates are removed first so none of them runs against the WebView after
        // it is destroyed.
        handler.removeCallbacksAndMessages(null);
        // The copied text is cleared only when the activity is really finishing, not when it is
        // recreated for a configuration change.
        if(isFinishing())ClipboardGuard.clearCopiedText();
        // The bridge is marked closed before its interface is removed, so calls still in flight
        // can see that the activity is gone.
        bridge.closed=true;homePage=false;webView.removeJavascriptInterface("Native");webView.destroy();super.onDestroy();
    }
    /**
     * Only https is accepted, with no user info, no explicit port and a host from the fixed set;
     * hosts must match exactly, so subdomains fail. An explicit :443 is also rejected because
     * getPort returns -1 only when no port is given.
     */
    public void loadUrlIfAllowed(String address)throws Exception{URI uri=new URI(address);if("https".equals(uri.getScheme())&&uri.getUserInfo()==null&&uri.getPort()==-1&&java.util.Set.of("console.hushway.example","hushway.example","t.me","pay.cactuspay.pro").contains(uri.getHost()))runOnUiThread(()->webView.loadUrl(uri.toString()));else throw new Exception("Адрес не прошёл проверку");}
}
