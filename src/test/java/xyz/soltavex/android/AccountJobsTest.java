/*
 * Drives the app's page calls through Page under Robolectric against AccountServer. Checks the
 * settings, page state, opened URLs, clipboard and the server's request log that each call leaves
 * behind. ok and error assert the answer's ok flag and return its result or its error text. signIn
 * pairs by starting a pairing, fetching the URL the app opened, and polling until the poll reports
 * true.
 */
package xyz.soltavex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import host.HostShadows.HostWebView;
import host.Page;
import java.io.File;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.AccountServer;

/** The account and subscription jobs, through page calls against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * LINK includes its quotes because page payloads are JSON, so a bare string must be a JSON
     * string literal.
     */
    static final String LINK = "\"https://sub.examplevpn.example/to/" + AccountServer.DEMO_TOKEN + "\"", NODE = "f7d47078-317a-4b4f-9573-7c1ee80f2a58";
    Page page;

    /**
     * Each test opens its own Page before it runs.
     */
    @Before public void open() throws Exception { page = Page.open(); }
    /**
     * The failure text carries the call type and the whole answer, so a failing ok shows what the
     * app replied.
     */
    Object ok(String type, String payload) throws Exception { JSONObject answer = page.call(type, payload); assertTrue(type + " " + answer, answer.getBoolean("ok")); return answer.get("result"); }
    String error(String type, String payload) throws Exception { JSONObject answer = page.call(type, payload); assertFalse(answer.getBoolean("ok")); return answer.getString("error"); }
    JSONObject settings() { return App.instance.settings.read(); }
    /**
     * Opened links are observed through the URLs recorded by HostWebView; this reads the most
     * recent one and throws if none was recorded.
     */
    String lastUrl() { return HostWebView.urls.get(HostWebView.urls.size() - 1); }
    String log() { return String.join("\n", Page.server.log); }
    /**
     * Reads the first item of the primary clip and throws when the clipboard is empty, so tests
     * that expect it cleared check hasPrimaryClip instead.
     */
    String clipboard() { return App.instance.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString(); }
    /**
     * Returns the accessId saved with the credential, which the tests use as the signed-in
     * device's own id.
     */
    String signIn() throws Exception { ok("pairStart", "{}"); Page.fetch(lastUrl()); assertEquals(true, ok("pairPoll", "{}")); return settings().getJSONObject("credential").getString("accessId"); }

    @Test public void stateAndDiagnostics() throws Exception {
        // A new page starts disconnected and not linked.
        assertEquals("disconnected false", ((JSONObject) ok("state", "{}")).getString("status") + " " + page.state().getBoolean("linked"));
        assertEquals("Hushway Android", ((JSONObject) ok("diagnostics", "{}")).getString("app"));
    }

    @Test public void importLink() throws Exception {
        ok("import", LINK);
        JSONObject credential = settings().getJSONObject("credential"), state = page.state();
        // A credential from an imported link has no manageToken, while a paired one does (see
        // pairing).
        assertFalse(credential.has("manageToken"));
        assertTrue(credential.getString("url").startsWith("https://sub.examplevpn.example/to/") && settings().has("remote") && settings().has("info"));
        // The locations are the auto entry followed by the subscription's two named locations.
        assertEquals("[\"⚡ Автовыбор\",\"Нидерланды\",\"Финляндия\"]", ids(state.getJSONArray("locations")));
        assertEquals(credential.getString("accessId"), state.getString("currentAccessId"));
        // An unknown link is refused by the service: the sign-in message and its event.
        assertEquals("Вход истёк. Войдите через биллинг заново.", error("import", LINK.replace(AccountServer.DEMO_TOKEN, "x".repeat(43))));
        // The diagnostics keep the failed action together with its HTTP status.
        assertTrue(App.instance.getDiagnostics().toString().contains("ACTION_FAILED_HTTP_401"));
    }

    static String ids(JSONArray list) throws Exception { JSONArray out = new JSONArray(); for (int i = 0; i < list.length(); i++) out.put(list.getJSONObject(i).getString("id")); return out.toString(); }

    @Test public void pairing() throws Exception {
        ok("pairStart", "{}");
        JSONObject pair = settings().getJSONObject("pair");
        // pairStart saves the pairing URL and code in settings and opens that URL.
        assertEquals(pair.getString("url"), lastUrl());
        assertEquals(pair.getString("code"), page.state().getString("pairCode"));
        // Polling before the URL is fetched reports false, not an error.
        assertEquals(false, ok("pairPoll", "{}"));
        // The recorded URLs are cleared so that only pairOpen's reopening of the same URL is seen.
        HostWebView.urls.clear(); ok("pairOpen", "{}"); assertEquals(pair.getString("url"), lastUrl());
        Page.fetch(pair.getString("url"));
        assertEquals(true, ok("pairPoll", "{}"));
        // A finished pairing saves a 43-character URL-safe manageToken and removes the pair entry.
        assertTrue(settings().getJSONObject("credential").getString("manageToken").matches("[A-Za-z0-9_-]{43}") && !settings().has("pair"));
        assertTrue(log().contains("POST /api/desktop/pair/finish") && page.state().getJSONObject("account").has("panel") && page.state().getJSONArray("locations").length() == 3);
        // Cancelling a started pairing removes the pair entry as well.
        ok("pairStart", "{}"); ok("pairCancel", "{}"); assertFalse(settings().has("pair"));
        // A pairing the service no longer knows (410) is forgotten.
        ok("pairStart", "{}"); Page.server.reset();
        assertEquals("Доступ отключён или срок подписки истёк.", error("pairPoll", "{}"));
        assertFalse(settings().has("pair"));
    }

    @Test public void refreshAndAccount() throws Exception {
        // The log is cleared so the checks below see only the refresh's requests.
        String self = signIn(); Page.server.log.clear();
        ok("refresh", "{}");
        // A refresh fetches the subscription for the sing-box client, its info and the dashboard.
        assertTrue(log().contains("?client=singbox") && log().contains("/info") && log().contains("GET /api/dashboard"));
        JSONObject account = page.state().getJSONObject("account");
        for (String key : new String[]{"subscription", "panel", "history", "me", "publicData", "accesses"}) assertTrue(key, account.has(key));
        assertEquals(self, account.getString("currentAccessId"));
        // After a purchase and an account refresh, the stored account has no connectUrl and its
        // first order has no payment_url.
        ok("purchase", "\"af1f6395-838e-455d-8515-28a9ec669923\""); ok("accountRefresh", "{}");
        account = page.state().getJSONObject("account");
        assertFalse(account.has("connectUrl") || account.getJSONArray("orders").getJSONObject(0).has("payment_url"));
        // A disabled access: its subscription answers 403, which clears the saved config and the locations.
        ok("device", "{\"action\":\"edit\",\"id\":\"" + self + "\",\"enabled\":false}");
        assertEquals("Доступ отключён или срок подписки истёк.", error("refresh", "{}"));
        assertFalse(settings().has("remote")); assertEquals(0, page.state().getJSONArray("locations").length());
    }

    @Test public void locationEngineAndApps() throws Exception {
        ok("import", LINK);
        // select stores the location name in settings, and an unknown name is refused.
        ok("select", "\"Финляндия\""); assertEquals("Финляндия", settings().getString("selected"));
        assertEquals("Локация недоступна", error("select", "\"Атлантида\""));
        // Only known engine names are accepted; xray is stored as given.
        ok("engine", "\"xray\""); assertEquals("xray", settings().getString("engine"));
        assertEquals("Неизвестное VPN-ядро", error("engine", "\"wireguard\""));
        // Registers one launcher activity so the apps call has something to list.
        ResolveInfo launcher = new ResolveInfo(); launcher.activityInfo = new ActivityInfo(); launcher.activityInfo.packageName = "org.example.mail"; launcher.activityInfo.name = "Main"; launcher.activityInfo.applicationInfo = new ApplicationInfo(); launcher.nonLocalizedLabel = "Почта";
        shadowOf(App.instance.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        // Each app is listed by package name and label only.
        assertEquals("[{\"id\":\"org.example.mail\",\"label\":\"Почта\"}]", ok("apps", "{}").toString());
        ok("appPolicy", "{\"mode\":\"only\",\"packages\":[\"org.example.mail\"]}");
        assertEquals("only", settings().getJSONObject("appPolicy").getString("mode"));
        assertEquals("Выберите хотя бы одно приложение", error("appPolicy", "{\"mode\":\"only\",\"packages\":[]}"));
        // An empty list in only mode and a list of 501 packages in except mode both get the same
        // choose-at-least-one message.
        assertEquals("Выберите хотя бы одно приложение", error("appPolicy", "{\"mode\":\"except\",\"packages\":" + new JSONArray(java.util.Collections.nCopies(501, "a.b")) + "}"));
        // A package name containing a space is refused before the mode is used.
        assertEquals("Некорректное приложение", error("appPolicy", "{\"mode\":\"except\",\"packages\":[\"a b\"]}"));
        assertEquals("Неизвестный режим", error("appPolicy", "{\"mode\":\"some\",\"packages\":[]}"));
    }

    @Test public void logout() throws Exception {
        // Logout tells the service, then empties the settings and the account in the page state.
        signIn(); ok("logout", "{}");
        assertTrue(log().contains("POST /api/desktop/logout"));
        assertEquals("{}", settings().toString()); assertFalse(page.state().getBoolean("linked")); assertTrue(page.state().isNull("account"));
    }

    @Test public void shareDiagnostics() throws Exception {
        ok("shareDiagnostics", "{}");
        // The diagnostics are written as JSON to a fixed file under the cache's exports folder.
        assertEquals("Hushway Android", new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(App.instance.getCacheDir(), "exports/Example-diagnostics.json").toPath()))).getString("app"));
        Intent chooser = shadowOf(App.instance).getNextStartedActivity(), send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing starts a chooser that wraps a send intent whose stream is a content URI for that
        // cache file.
        assertEquals(Intent.ACTION_CHOOSER + " content://xyz.soltavex.android.files/cache/exports/Example-diagnostics.json", chooser.getAction() + " " + send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test public void billing() throws Exception {
        signIn(); String plan = "\"af1f6395-838e-455d-8515-28a9ec669923\"";
        // Buying the same plan a second time opens the same payment URL, as the next line checks.
        ok("purchase", plan); String url = lastUrl(); ok("purchase", plan);
        assertTrue(url.startsWith("https://pay.cactuspay.pro/pay/") && url.equals(lastUrl()));
        // The order id is the last path segment of the payment URL.
        String order = url.substring(url.lastIndexOf('/') + 1);
        ok("checkOrder", "\"" + order + "\""); assertTrue(log().contains("POST /api/orders/" + order + "/check"));
        // Checking an order posts a check, and the order then shows as unpaid.
        assertEquals("unpaid", page.state().getJSONObject("account").getJSONArray("orders").getJSONObject(0).getString("status"));
        ok("trial", "{}"); assertTrue(lastUrl().startsWith("https://t.me/ExampleBot?start="));
        ok("telegramLink", "{}"); assertTrue(log().contains("POST /api/telegram/link"));
        // Once the server hands out payment and bot links on other hosts, the app refuses to open
        // them.
        Page.server.paymentHost = "pay.example.org"; Page.server.botHost = "t.me.example.org";
        assertEquals("Некорректный адрес оплаты", error("purchase", "\"5d2fd259-9a22-4aa8-9933-6af5da44614c\""));
        assertEquals("Некорректный адрес бота", error("trial", "{}"));
    }

    @Test public void devices() throws Exception {
        String self = signIn();
        // Creates a SOCKS device on the given node; the new access is the last one in the list.
        ok("device", "{\"action\":\"create\",\"name\":\"Прокси\",\"kind\":\"socks\",\"nodeId\":\"" + NODE + "\"}");
        JSONArray accesses = page.state().getJSONObject("account").getJSONArray("accesses");
        String socks = accesses.getJSONObject(accesses.length() - 1).getString("id"), path = "accesses/" + socks;
        // An edit sends a PATCH whose body holds only the changed name.
        ok("device", "{\"action\":\"edit\",\"id\":\"" + socks + "\",\"name\":\"Прокси 2\"}"); assertTrue(log().contains("PATCH /api/" + path + " {\"name\":\"Прокси 2\"}"));
        JSONObject details = (JSONObject) ok("deviceDetails", "\"" + socks + "\"");
        ok("device", "{\"action\":\"copy\",\"id\":\"" + socks + "\"}");
        // Copying a SOCKS device puts four lines on the clipboard: the SOCKS5 label, host:1080,
        // the username and the password.
        assertEquals("SOCKS5\n" + details.getString("host") + ":1080\n" + details.getString("username") + "\n" + details.getString("password"), clipboard());
        ok("copyConnectionField", "{\"id\":\"" + socks + "\",\"field\":\"password\"}"); assertEquals(details.getString("password"), clipboard());
        // The copy is cleared from the clipboard a minute later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); assertFalse(App.instance.getSystemService(ClipboardManager.class).hasPrimaryClip());
        // Rotation sends confirm true, and revoking another device leaves the credential in place.
        ok("device", "{\"action\":\"rotate\",\"id\":\"" + socks + "\"}"); ok("device", "{\"action\":\"revoke\",\"id\":\"" + socks + "\"}");
        assertTrue(log().contains("POST /api/" + path + "/rotate {\"confirm\":true}") && log().contains("/revoke") && settings().has("credential"));
        // A disabled device has no connection yet: the empty copy is refused.
        ok("device", "{\"action\":\"edit\",\"id\":\"" + self + "\",\"enabled\":false}");
        assertEquals("Данные пока не готовы", error("copyConnectionField", "{\"id\":\"" + self + "\",\"field\":\"url\"}"));
        // Revoking the signed-in device's own access empties the settings and the account.
        ok("device", "{\"action\":\"revoke\",\"id\":\"" + self + "\"}");
        assertEquals("{}", settings().toString()); assertTrue(page.state().isNull("account"));
    }

    @Test public void accountSettings() throws Exception {
        signIn();
        ok("devicePolicy", "{\"maxDevices\":3}"); ok("preferences", "{\"language\":\"en\"}"); ok("notifications", "[\"f17d8d73-b16b-444d-bc95-3c3080fa134f\"]"); ok("feedback", "\"Спасибо\"");
        ok("profile", "{\"name\":\"Дом\",\"expectedVersion\":1}");
        // The device limit is sent with confirm true, and notification ids are sent under "ids".
        assertTrue(log().contains("PATCH /api/devices/policy {\"maxDevices\":3,\"confirm\":true}") && log().contains("PATCH /api/preferences {\"language\":\"en\"}") && log().contains("\"ids\":[\"f17d8d73") && log().contains("POST /api/feedback {\"message\":\"Спасибо\""));
        // The profile update sends the whole profile with the new name, not only the changed
        // field.
        assertTrue(log().contains("PATCH /api/profile {\"name\":\"Дом\",\"selection\":\"auto\",\"protocol\":\"vless\",\"enabled\":true,\"routing\":{\"mode\":\"smart\"},\"settings\":{\"ipv6\":false},\"expectedVersion\":1}"));
        // A second update that still carries expectedVersion 1 is refused with the data-changed
        // message.
        assertEquals("Данные изменились. Обновите аккаунт и повторите.", error("profile", "{\"name\":\"Дача\",\"expectedVersion\":1}"));
    }

    @Test public void openPages() throws Exception {
        // Each page name opens a fixed URL.
        ok("open", "\"support\""); assertEquals("https://t.me/ExampleSupport", lastUrl());
        ok("open", "\"security\""); assertEquals("https://console.hushway.example/security", lastUrl());
        ok("open", "\"billing\""); assertEquals("https://console.hushway.example/billing", lastUrl());
    }
}
