/*
 * Holds the process-wide state that the activity, the tunnel service and the web page share: the
 * settings store, the connection status, the chosen location, the location list, the active engine
 * and an event log. onCreate fills it once when the process starts, opening the settings store and
 * setting up the tunnel core. getStatus and getDiagnostics turn it into JSON for the page. Status
 * fields are volatile because the tunnel thread writes them while the UI thread reads them. The
 * event log is guarded by locking on the deque itself.
 */
package xyz.soltavex.android;

import storage.InstallationKeys;
import subscription.SubscriptionClient;

import android.app.Application;
import android.os.Build;

import go.Seq;

import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.SetupOptions;

import java.io.File;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class App extends Application {
    /**
     * Set at the start of onCreate, so every other component can reach it through this field once
     * the process is up.
     */
    public static App instance;
    public InstallationKeys settings;
    /**
     * One worker with a queue of 16; when the queue is full, AbortPolicy makes execute throw
     * RejectedExecutionException.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(16), new ThreadPoolExecutor.AbortPolicy());
    public volatile String status = "disconnected";
    public volatile String error = "";
    public volatile String selected = "⚡ Автовыбор";
    public volatile long connectedAt = 0;
    public volatile String activeEngine = "";
    public volatile JSONArray locations = new JSONArray();
    /**
     * Guarded by synchronized(events); addEvent and getDiagnostics both take this lock.
     */
    public final ArrayDeque<JSONObject> events = new ArrayDeque<>();
    /**
     * Stays empty unless onCreate fails; once set it takes priority over error in getStatus, and
     * startTunnel refuses to connect.
     */
    public String startupError = "";

    public JSONObject getDiagnostics() throws JSONException{
        // The events are copied into a JSONArray while holding the lock, so the rest of the JSON
        // is built without it.
        JSONArray list = new JSONArray(); synchronized(events){for(JSONObject event:events)list.put(event);}
        return new JSONObject()
                .put("app","Hushway Android")
                .put("version","0.2.1")
                .put("androidApi",Build.VERSION.SDK_INT)
                .put("core","sing-box 1.14.0-sr.1 + Xray 26.3.27-sr.1")
                .put("engine",settings == null ? "auto" : settings.read().optString("engine","auto"))
                .put("activeEngine",activeEngine)
                .put("status",status)
                .put("events",list)
                .put("privacy","Без адресов сайтов, ключей подписки, паролей и содержимого трафика");
    }

    // Keeps only the most recent 100 events.
    public void addEvent(String code){
        // Any exception from building the entry is swallowed, so logging never throws into the
        // caller.
        synchronized(events){try{events.add(new JSONObject().put("time",Instant.now().toString()).put("code",code));while(events.size()>100)events.removeFirst();}catch(Exception ignored){}}
    }

    public JSONObject getStatus() throws JSONException {
        // With no settings store (startup failed), an empty object is used, so every opt* call
        // below falls back to its default.
        JSONObject source = settings == null ? new JSONObject() : settings.read();
        JSONObject credential = source.optJSONObject("credential");
        // The error field prefers startupError over the runtime error. A missing appPolicy is
        // reported as mode "all" with an empty package list.
        JSONObject result = new JSONObject()
                .put("engine", source.optString("engine", "auto"))
                .put("activeEngine", activeEngine)
                .put("update", UpdateManager.getStatus())
                .put("linked", credential != null)
                .put("account", account == null ? JSONObject.NULL : account)
                .put("status", status)
                .put("error", startupError.isEmpty() ? error : startupError)
                .put("selected", selected)
                .put("locations", locations)
                .put("connectedAt", connectedAt)
                .put("version", "0.2.1")
                .put("currentAccessId", credential == null ? "" : credential.optString("accessId"))
                .put("username", credential == null ? "" : credential.optString("username", "Hushway"))
                .put("pairCode", source.optJSONObject("pair") != null
                        ? source.getJSONObject("pair").optString("code") : "")
                .put("appPolicy", source.optJSONObject("appPolicy") == null
                        ? new JSONObject().put("mode", "all").put("packages", new JSONArray())
                        : source.getJSONObject("appPolicy"));
        JSONObject subscription = source.optJSONObject("info");
        if (subscription != null) {
            // Only these five fields of the stored subscription info reach the page; any other
            // field is left out.
            JSONObject limited = SubscriptionClient.copyFields(subscription, "expiresAt", "status", "name", "usage", "quotaBytes");
            result.put("info", limited);
        }
        return result;
    }

    /**
     * Reported as JSON null by getStatus while unset.
     */
    public volatile JSONObject account;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try{
            settings = new InstallationKeys(this);
            // Restores the last chosen location, with the auto-select label as the default.
            selected = settings.read().optString("selected","⚡ Автовыбор");
            // Hands the Android context to the Go runtime before Libbox.setup is called.
            Seq.setContext(this);
            // The core's working files live in the no-backup directory, so they are not included
            // in device backups.
            File tunnelDir = new File(getNoBackupFilesDir(), "core"); tunnelDir.mkdirs();
            SetupOptions options = new SetupOptions();
            options.setBasePath(tunnelDir.getPath()); options.setWorkingPath(tunnelDir.getPath()); options.setTempPath(getCacheDir().getPath());
            // Generates a fresh command-server secret on every process start.
            options.setFixAndroidStack(true); options.setCommandServerSecret(InstallationKeys.newSecret());
            options.setLogMaxLines(0); options.setDebug(false); options.setOomKillerDisabled(true); options.setPowerReportEnabled(false);
            options.setAppVersion(String.valueOf(3)); options.setAppMarketingVersion("0.2.1");
            Libbox.setup(options);
            JSONObject remote = settings.read().optJSONObject("remote");
            // Rebuilds the location list from the stored subscription, so the page has locations
            // before any refresh.
            if (remote != null) locations = SubscriptionClient.buildLocationList(remote);
        }catch(Exception e){startupError = "Не удалось открыть защищённое хранилище или VPN-ядро. Переустановите приложение только после сохранения доступа.";}
    }

}
