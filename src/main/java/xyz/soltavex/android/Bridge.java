/*
 * Exposes one JavaScript-callable entry point through which the web page sends numbered commands
 * with a JSON payload. Each command is checked, run on the shared application executor, and
 * answered by posting a result object with the same id back on the UI thread. The dispatcher maps
 * command names to settings changes, server requests through SubscriptionClient, tunnel stop or
 * reload, and page navigation, and most account-changing commands end by reloading the merged
 * account snapshot into App. Enrollment, pairing and logout share the credential and pair records
 * kept in app settings, so pairPoll only succeeds after pairStart has stored a pair, and account
 * commands need a stored credential. The closed flag stops any further results from being
 * delivered.
 */
package xyz.soltavex.android;

import storage.InstallationKeys;

import json.JsonScanner;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import tasks.TaskRunnable;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import subscription.SubscriptionClient;

public final class Bridge{
/*
 * Сервисные команды интерфейсу: загрузка аккаунта, копирование, повторное соединение и т.д.
 */
    final MainActivity activity;
    /**
     * Plan id of the last purchase request; with orderKey it keeps the same idempotency key while
     * the same plan is bought again, and both live only in memory for this instance.
     */
    private String orderPlan = "";
    private String orderKey = "";
    /**
     * Volatile because executor threads read it while another thread sets it; once true, new calls
     * are dropped and queued tasks stop before dispatching or before posting their result.
     */
    volatile boolean closed = false;

    public Bridge(MainActivity activity) {
        this.activity = activity;
    }

    // Точки входа для задач, выполняемых в UI-потоке.
    public static void runPushState(Bridge bridge) {
        bridge.pushStateIfOpen();
    }

    public static void runShare(Bridge bridge, Uri uri) {
        bridge.shareFile(uri);
    }

    /**
     * Sends a failure answer without running anything; an id that is not 1 to 10 digits gets no
     * answer at all, since replies are routed by that id. Any failure while building or posting
     * the answer is swallowed.
     */
    private void reject(String id, String message) {
        if (id == null || !id.matches("[0-9]{1,10}")) return;
        try { activity.runOnUiThread(new ResultDispatchRunnable(activity, id, new JSONObject().put("ok", false).put("error", message), 0)); } catch (Exception ignored) {}
    }
 
    private void pushStateIfOpen() {
        if (!closed) activity.pushState();
    }

    // Запрос должен содержать ровно одно JSON-значение без лишних символов в конце.
    public static boolean isCompleteJson(String payload) {
        try {
            JsonScanner scanner = new JsonScanner(payload);
            scanner.parseValue(1);
            scanner.skipWhitespace();
            // Only whitespace may follow the parsed value: "{}" passes, while "{} x" leaves the
            // position short of the length and fails.
            return scanner.position == payload.length();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
 
    @JavascriptInterface
    public void call(final String id, final String type, final String payload) {
        if (closed) return;
        // Checks run cheapest first: the char count rejects long payloads before any encoding, and
        // the UTF-8 byte count then catches multi-byte text, e.g. 40000 Cyrillic characters pass
        // the char limit but encode to 80000 bytes and are refused. The full JSON check runs last.
        if (id == null || type == null || payload == null || !id.matches("[0-9]{1,10}")
                || !type.matches("[A-Za-z][A-Za-z0-9]{0,39}") || payload.length() > 65536
                || payload.getBytes(StandardCharsets.UTF_8).length > 65536
                || !isCompleteJson(payload)) {
            reject(id, "Некорректный или слишком большой запрос");
            return;
        }
        try {
            // The payload is parsed again inside the task because the earlier check only validates
            // its shape and keeps no parsed value.
            App.instance.executor.execute(() -> {
                JSONObject answer = new JSONObject();
                try {
                    // closed is checked when the task starts and again before posting, so a bridge
                    // closed while the task waited or ran delivers nothing.
                    if (closed) return;
                    Object raw = new JSONTokener(payload).nextValue();
                    Object result = dispatch(type, raw);
                    // A null result is sent as JSON null so a successful answer always has a
                    // "result" key; commands that only act return Boolean.TRUE.
                    answer.put("ok", true).put("result", result == null ? JSONObject.NULL : result);
                } catch (Exception e) {
                    // A failure becomes ok=false with a user-facing text, and an event tagged by
                    // source is recorded: a CodedException with code 404 gives
                    // ACTION_FAILED_HTTP_404, anything else ACTION_FAILED_LOCAL.
                    try { answer.put("ok", false).put("error", friendly(e));
                        App.instance.addEvent("ACTION_FAILED_" + (e instanceof CodedException ? "HTTP_" + ((CodedException) e).code : "LOCAL"));
                    } catch (Exception ignored) {}
                }
                if (closed) return;
                activity.runOnUiThread(new ResultDispatchRunnable(activity, id, answer, 0));
                // Both tasks go through the UI thread queue in this order, so the page receives
                // its answer before the follow-up task runs.
                activity.runOnUiThread(new MultiTaskRunnable(0, this));
            });
        } catch (RejectedExecutionException e) {
            // Raised when the executor refuses the task; the caller still gets a busy message
            // under its own id.
            reject(id, "Слишком много действий. Дождитесь завершения предыдущего.");
        }
    }

    /**
     * Runs one command on an executor thread and returns its result, or Boolean.TRUE for commands
     * that only act; any exception goes back to call and becomes the error answer. Every command
     * needs readable app settings.
     */
    private Object dispatch(String type, Object value) throws Exception {
        App app = App.instance;
        if (app.settings == null) throw new Exception("Защищённое хранилище недоступно");
        // The payload feeds two views: a JSON object goes to object, a JSON string to id, and any
        // other value leaves both empty, so {"mode":"all"} gives an empty id and "abc" gives an
        // empty object.
        JSONObject object = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
        String id = value instanceof String ? (String) value : "";
        switch (type) {
            case "state":
                return app.getStatus();
            case "checkUpdate":
                return UpdateManager.checkForUpdate();
            case "installUpdate":
                // Busy is tested and set under one class lock, so two installUpdate commands
                // cannot both pass the check; busy is set before the download task is queued.
                synchronized (UpdateManager.class) {
                    if (UpdateManager.busy) throw new Exception("Обновление уже обрабатывается");
                    if (UpdateManager.info == null || !UpdateManager.available) throw new Exception("Сначала проверьте обновления");
                    // Without the install permission an activity task is posted on the UI thread
                    // and the command fails, so the user retries after granting it.
                    if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        activity.runOnUiThread(new ActivityTask(activity, 2));
                        throw new Exception("Разрешите установку обновлений и снова нажмите «Скачать и установить»");
                    }
                    // Reparsing gives the download task its own JSONObject, separate from
                    // UpdateManager.info.
                    JSONObject update = new JSONObject(UpdateManager.info.toString());
                    UpdateManager.busy = true;
                    UpdateManager.message = "Скачиваем обновление…";
                    UpdateManager.executor.execute(new TaskRunnable(activity, update, 3));
                }
                break;
            case "diagnostics":
                return app.getDiagnostics();
            case "import": {
                String url = SubscriptionClient.validateSubscriptionUrl(id);
                JSONObject old = app.settings.read();
                String installationKey = old.optString("installKey");
                // The installation key is generated only when none is stored and is saved before
                // enrollment, so later enrollments reuse it.
                if (installationKey.isEmpty()) app.settings.put("installKey", (installationKey = InstallationKeys.newSecret()));
                // The enrollment token is the text after the last slash of the validated URL, e.g.
                // a URL ending in /s/abc123 gives abc123.
                JSONObject credential = SubscriptionClient.requestApi("desktop/enroll", "POST",
                        new JSONObject().put("token", url.substring(url.lastIndexOf('/') + 1))
                                .put("installationKey", installationKey).put("name", deviceName()).put("os", "android"), false);
                // The server's url and accessId are validated before the credential is saved, so a
                // bad response leaves the stored credential unchanged.
                SubscriptionClient.validateSubscriptionUrl(credential.getString("url"));
                SubscriptionClient.validateUuid(credential.getString("accessId"));
                app.settings.put("credential", credential);
                SubscriptionClient.refreshSubscription();
                break;
            }
            case "pairStart": {
                JSONObject pair = SubscriptionClient.requestApi("desktop/pair/start", "POST",
                        new JSONObject().put("name", deviceName()).put("os", "android"), false);
                SubscriptionClient.validateUuid(pair.getString("id"));
                // The pair secret must be exactly 43 letters, digits, underscores or hyphens;
                // anything else fails before the pair is stored.
                if (!pair.getString("secret").matches("[A-Za-z0-9_-]{43}")) throw new Exception("Некорректный ответ сервера");
                app.settings.put("pair", pair);
                activity.loadUrlIfAllowed(pair.getString("url"));
                break;
            }
            case "pairPoll":
                return poll();
            case "pairOpen":
                // Throws a JSONException when no pair is stored, which friendly reports with the
                // DATA code.
                activity.loadUrlIfAllowed(app.settings.read().getJSONObject("pair").getString("url"));
                break;
            case "pairCancel":
                app.settings.put("pair", null);
                break;
            case "logout":
                ClipboardGuard.clearCopiedText();
                TunnelService.stopService();
                try {
                    // Server logout is tried only for credentials with a manage token, and any
                    // failure, including a missing credential, is ignored so local data is always
                    // cleared.
                    if (credential().has("manageToken")) SubscriptionClient.requestApi("desktop/logout", "POST", new JSONObject(), true);
                } catch (Exception ignored) {}
                app.settings.clear();
                app.account = null;
                app.locations = new JSONArray();
                break;
            case "disconnect":
                TunnelService.stopService();
                break;
            case "refresh":
                SubscriptionClient.refreshSubscription();
                if (credential().has("manageToken")) loadAccount();
                TunnelService.reloadService();
                break;
            case "accountRefresh":
                loadAccount();
                break;
            case "select":
                boolean found = false;
                // Every location is scanned; only an id in the current list can be selected, and
                // it is saved in memory and in settings before the tunnel reloads.
                for (int i = 0; i < app.locations.length(); i++) if (app.locations.getJSONObject(i).getString("id").equals(id)) found = true;
                if (!found) throw new Exception("Локация недоступна");
                app.selected = id;
                app.settings.put("selected", id);
                TunnelService.reloadService();
                break;
            case "notifications":
                SubscriptionClient.requestApi("notifications/read", "POST", new JSONObject().put("ids", value), true);
                loadAccount();
                break;
            case "connect":
                activity.runOnUiThread(new ActivityTask(activity, 0));
                break;
            case "engine":
                if (!Set.of("auto", "sing-box", "xray").contains(id)) throw new Exception("Неизвестное VPN-ядро");
                app.settings.put("engine", id);
                TunnelService.reloadService();
                break;
            case "appPolicy": {
                String mode = object.getString("mode");
                if (!Set.of("all", "only", "except").contains(mode)) throw new Exception("Неизвестный режим");
                JSONArray apps = object.getJSONArray("packages");
                // More than 500 packages, or "only" with none, fail with the same message; "all"
                // and "except" accept an empty list.
                if (apps.length() > 500 || (mode.equals("only") && apps.length() == 0)) throw new Exception("Выберите хотя бы одно приложение");
                // Each package name may contain only ASCII letters, digits, underscores and dots.
                for (int j = 0; j < apps.length(); j++) if (!apps.getString(j).matches("[A-Za-z0-9_.]+")) throw new Exception("Некорректное приложение");
                app.settings.put("appPolicy", new JSONObject().put("mode", mode).put("packages", apps));
                TunnelService.reloadService();
                break;
            }
            case "apps":
                return apps();
            case "open":
                activity.loadUrlIfAllowed(id.equals("support") ? "https://t.me/ExampleSupport"
                        : id.equals("security") ? "https://console.hushway.example/security" : "https://console.hushway.example/billing");
                break;
            case "purchase": {
                SubscriptionClient.validateUuid(id);
                // A new key is made only when the plan changes, so repeating a purchase of plan A
                // reuses its key, while switching to B and back to A gives A a fresh key.
                if (!id.equals(orderPlan)) { orderPlan = id; orderKey = UUID.randomUUID().toString(); }
                JSONObject order = SubscriptionClient.requestApi("orders", "POST", new JSONObject().put("planId", id).put("quantity", 1).put("idempotencyKey", orderKey), true);
                String paymentUrl = order.getString("payment_url");
                // The payment URL's host must equal the expected host exactly; subdomains and
                // other hosts are refused before anything is loaded.
                if (!"pay.cactuspay.pro".equals(new URI(paymentUrl).getHost())) throw new Exception("Некорректный адрес оплаты");
                activity.loadUrlIfAllowed(paymentUrl);
                loadAccount();
                break;
            }
            case "trial":
            case "telegramLink": {
                JSONObject linked = SubscriptionClient.requestApi(type.equals("trial") ? "telegram/trial-link" : "telegram/link", "POST", new JSONObject(), true);
                // The same exact-host check applies to the link returned by either endpoint.
                if (!"t.me".equals(new URI(linked.getString("url")).getHost())) throw new Exception("Некорректный адрес бота");
                activity.loadUrlIfAllowed(linked.getString("url"));
                break;
            }
            case "checkOrder":
                SubscriptionClient.validateUuid(id);
                SubscriptionClient.requestApi("orders/" + id + "/check", "POST", new JSONObject(), true);
                loadAccount();
                break;
            case "device":
                device(object);
                // Revoking the current access clears settings, so the account reloads only if a
                // credential remains; otherwise the in-memory account and locations are reset.
                if (app.settings.read().has("credential")) loadAccount(); else { app.account = null; app.locations = new JSONArray(); }
                break;
            case "deviceDetails":
                SubscriptionClient.validateUuid(id);
                return details(id);
            case "copyConnectionField": {
                SubscriptionClient.validateUuid(id = object.getString("id"));
                JSONObject connection = details(id);
                String field = object.getString("field");
                if (!Set.of("host", "port", "username", "password", "secret", "url", "link").contains(field)) throw new Exception("Неизвестное поле");
                // For MTProto connections the url field is built from host, port and secret; other
                // fields are read as they are, and a field missing from the response throws.
                copy(field.equals("url") && connection.optString("type").equals("MTProto") ? mtUrl(connection) : String.valueOf(connection.get(field)));
                return true;
            }
            case "shareDiagnostics":
                share();
                break;
            case "devicePolicy":
                // The confirm flag is written into the received object itself before it is sent.
                SubscriptionClient.requestApi("devices/policy", "PATCH", object.put("confirm", true), true);
                loadAccount();
                break;
            case "preferences":
                SubscriptionClient.requestApi("preferences", "PATCH", object, true);
                loadAccount();
                break;
            case "profile": {
                JSONObject old = app.account.getJSONObject("subscription"), change = new JSONObject();
                // Each of the six keys takes the new value when given, else the current
                // subscription value, and is omitted when neither has it; sending only name keeps
                // the stored protocol and routing.
                for (String k : new String[]{"name", "selection", "protocol", "enabled", "routing", "settings"}) if (object.has(k) || old.has(k)) change.put(k, object.has(k) ? object.get(k) : old.get(k));
                // expectedVersion must be present as an integer, or the command fails before any
                // request is made.
                change.put("expectedVersion", object.getInt("expectedVersion"));
                SubscriptionClient.requestApi("profile", "PATCH", change, true);
                loadAccount();
                SubscriptionClient.refreshSubscription();
                TunnelService.reloadService();
                break;
            }
            case "feedback":
                SubscriptionClient.requestApi("feedback", "POST", new JSONObject().put("message", id).put("files", new JSONArray()), true);
                break;
            default:
                throw new Exception("Неизвестная команда");
        }
        return Boolean.TRUE;
    }

    private JSONObject credential() throws JSONException { return App.instance.settings.read().getJSONObject("credential"); }

    /**
     * Rebuilds the account snapshot from five server reads and stores it in App only after all
     * succeed, so one failed read keeps the previous snapshot. Needs a stored credential with a
     * manage token.
     */
    private void loadAccount() throws Exception {
        App app = App.instance;
        JSONObject account = SubscriptionClient.requestApi("dashboard", "GET", null, true);
        // The connect URL and every order's payment_url are removed, so the stored account holds
        // neither.
        account.remove("connectUrl");
        JSONArray orders = account.optJSONArray("orders");
        if (orders != null) for (int i = 0; i < orders.length(); i++) orders.getJSONObject(i).remove("payment_url");
        account.put("panel", SubscriptionClient.requestApi("panel", "GET", null, true));
        JSONObject cred = credential();
        // The history read is capped at 2 << 20 = 2097152 bytes and parsed as a UTF-8 JSON array.
        byte[] history = SubscriptionClient.executeRequest("https://sub.examplevpn.example/api/history", "GET", null, cred.getString("manageToken"), 2 << 20);
        account.put("history", new JSONArray(new String(history, StandardCharsets.UTF_8)));
        account.put("me", SubscriptionClient.requestApi("desktop/account", "GET", null, true));
        account.put("publicData", SubscriptionClient.requestApi("public", "GET", null, false));
        account.put("currentAccessId", cred.getString("accessId"));
        app.account = account;
    }

    private JSONObject details(String id) throws Exception { return SubscriptionClient.requestApi("accesses/" + id + "/connection", "GET", null, true); }

    private void copy(String value) throws Exception {
        // Empty values and values over 5000 characters are refused; the clipboard write is posted
        // to ClipboardGuard's handler, not done here.
        if (value.isEmpty() || value.length() > 5000) throw new Exception("Данные пока не готовы");
        ClipboardGuard.handler.post(new MultiTaskRunnable(2, value));
    }

    /**
     * Host and secret are form-URL-encoded and the port is read as an integer, so host "a b" with
     * port 443 gives server=a+b&port=443.
     */
    private String mtUrl(JSONObject c) throws UnsupportedEncodingException, JSONException { return "https://t.me/proxy?server=" + URLEncoder.encode(c.getString("host"), "UTF-8") + "&port=" + c.getInt("port") + "&secret=" + URLEncoder.encode(c.getString("secret"), "UTF-8"); }

    private void device(JSONObject object) throws Exception {
        // Only create has no id; every other action must carry a UUID id.
        String action = object.getString("action"), id = action.equals("create") ? null : object.getString("id");
        if (id != null) SubscriptionClient.validateUuid(id);
        if (action.equals("copy")) {
            JSONObject connection = SubscriptionClient.requestApi("accesses/" + id + "/connection", "GET", null, true);
            // The copied text prefers the server's url, then an MTProto link, and otherwise a
            // four-line SOCKS5 block of type, host:port, username and password.
            String value = connection.has("url") ? connection.getString("url") : connection.optString("type").equals("MTProto") ? mtUrl(connection) : "SOCKS5\n" + connection.getString("host") + ":" + connection.getInt("port") + "\n" + connection.getString("username") + "\n" + connection.getString("password");
            copy(value);
            return;
        }
        if (action.equals("revoke") || action.equals("rotate")) {
            SubscriptionClient.requestApi("accesses/" + id + "/" + action, "POST", new JSONObject().put("confirm", true), true);
            // Revoking the access this installation itself uses stops the tunnel and wipes all
            // settings, which signs the app out.
            if (action.equals("revoke") && id.equals(credential().getString("accessId"))) { TunnelService.stopService(); App.instance.settings.clear(); }
            return;
        }
        if (!Set.of("create", "edit").contains(action)) throw new Exception("Неизвестное действие");
        // Only name, os, enabled and expiresAt are taken from the request; create adds kind,
        // defaulting to "device", and any other kind needs a UUID nodeId.
        JSONObject model = SubscriptionClient.copyFields(object, "name", "os", "enabled", "expiresAt");
        if (action.equals("create")) {
            model.put("kind", object.optString("kind", "device"));
            if (!model.getString("kind").equals("device")) { String node = object.getString("nodeId"); SubscriptionClient.validateUuid(node); model.put("nodeId", node); }
        }
        // Without an id a new access is created by POST; with one the existing access is changed
        // by PATCH.
        SubscriptionClient.requestApi(id == null ? "accesses" : "accesses/" + id, id == null ? "POST" : "PATCH", model, true);
    }

    /**
     * Returns false while no pair is stored or it is not yet approved, and true once the
     * credential is saved.
     */
    private Object poll() throws Exception {
        App app = App.instance;
        JSONObject pair = app.settings.read().optJSONObject("pair");
        if (pair == null) return false;
        JSONObject request = SubscriptionClient.copyFields(pair, "id", "secret");
        JSONObject credential;
        try { credential = SubscriptionClient.requestApi("desktop/pair/poll", "POST", request, false); }
        catch (CodedException e) { if (e.code == 410) app.settings.put("pair", null); throw e; }
        if (!"approved".equals(credential.optString("state"))) return false;
        SubscriptionClient.validateSubscriptionUrl(credential.getString("url"));
        SubscriptionClient.validateUuid(credential.getString("accessId"));
        if (!credential.getString("manageToken").matches("[A-Za-z0-9_-]{43}")) throw new Exception("Некорректный ключ входа");
        // Only four fields of the approved response are stored, and the pair is cleared right
        // after.
        app.settings.put("credential", SubscriptionClient.copyFields(credential, "url", "accessId", "manageToken", "username"));
        app.settings.put("pair", null);
        // Failures of the finish call and of the subscription refresh do not undo the login; a
        // refresh failure is kept in app.error.
        try { SubscriptionClient.requestApi("desktop/pair/finish", "POST", request, false); } catch (Exception ignored) {}
        loadAccount();
        try { SubscriptionClient.refreshSubscription(); } catch (Exception e) { app.error = friendly(e); }
        return true;
    }

    private void share() throws IOException, JSONException {
        // Writes to one fixed name in the cache exports folder, so each export replaces the
        // previous one.
        File folder = new File(activity.getCacheDir(), "exports"); folder.mkdirs();
        File file = new File(folder, "Example-diagnostics.json");
        Files.write(file.toPath(), App.instance.getDiagnostics().toString(2).getBytes(StandardCharsets.UTF_8));
        // The authority is the package name plus ".files" and must match a FileProvider declared
        // for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
        activity.runOnUiThread(new TaskRunnable(this, uri, 1));
    }

    private void shareFile(Uri uri) {
        // The read grant lets the chosen app open the content URI.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "Отправить диагностику"));
    }

    private JSONArray apps() throws JSONException {
        PackageManager pm = activity.getPackageManager();
        java.util.List<ResolveInfo> list = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        // Sorted by lower-cased label with Locale.ROOT, so order ignores case and the device
        // locale.
        list.sort(java.util.Comparator.comparing(item -> item.loadLabel(pm).toString().toLowerCase(Locale.ROOT)));
        HashSet<String> seen = new HashSet<>(); JSONArray apps = new JSONArray();
        // This app is left out, and a package with several launcher activities appears once, under
        // the label of its first entry after sorting.
        for (ResolveInfo item : list) { String id = item.activityInfo.packageName; if (!id.equals(activity.getPackageName()) && seen.add(id)) apps.put(new JSONObject().put("id", id).put("label", item.loadLabel(pm).toString())); }
        return apps;
    }

    /**
     * Capped at 50 characters.
     */
    private String deviceName() { String name = "Android · " + android.os.Build.MODEL; return name.substring(0, Math.min(name.length(), 50)); }

    private String friendly(Exception e) {
        // Coded server errors keep their message; the three known network failures get fixed
        // texts, checked before the generic IO case.
        if (e instanceof CodedException) return e.getMessage();
        if (e instanceof SocketTimeoutException) return "Сеть не ответила вовремя. Повторите запрос.";
        if (e instanceof SSLException) return "Не удалось проверить защищённое соединение. Проверьте дату на телефоне.";
        if (e instanceof UnknownHostException) return "Не удалось найти сервер. Проверьте интернет и DNS.";
        String message = e.getMessage();
        // Other messages are shown only when they start with a Cyrillic letter and are under 250
        // characters; otherwise a generic text with a category code, e.g. a JSONException gives
        // DATA and a plain IOException gives IO.
        if (message != null && message.matches("[А-Яа-яЁё].*") && message.length() < 250) return message;
        return "Не удалось выполнить действие. Повторите запрос или сохраните диагностику. Код: " + (e instanceof JSONException ? "DATA" : e instanceof IOException ? "IO" : e instanceof IllegalArgumentException ? "INPUT" : e instanceof RejectedExecutionException ? "BUSY" : "LOCAL");
    }
}
