/*
 * Calls the bridge that the main activity registers as "Native", and records every script the
 * activity evaluates instead of running it. The tests check which calls get an error reply and
 * which get none. answers() first runs an empty task through the app executor and idles the main
 * looper, so replies posted from background work are collected before it keeps only the
 * window.onNativeResult lines.
 */
package xyz.soltavex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import android.webkit.*;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    final List<String> page = new ArrayList<>();
    Bridge bridge;

    /**
     * The exact failure reply the page receives for a call id.
     */
    static String answer(Object id, String error) { return "window.onNativeResult(\"" + id + "\",{\"ok\":false,\"error\":\"" + error + "\"})"; }
    String answers() throws Exception {
        App.instance.executor.submit(() -> {}).get(); shadowOf(Looper.getMainLooper()).idle();
        return String.join("\n", page.stream().filter(s -> s.startsWith("window.onNativeResult")).toList()); }
    @Before public void open() {
        // Setting lastCheckMillis to now keeps setup inside the update check's interval, so
        // opening the activity does not start a check.
        UpdateManager.lastCheckMillis = System.currentTimeMillis(); var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (Bridge) shadowOf(activity.webView).getJavascriptInterface("Native");
        // The bridge was taken from the first WebView. Swapping in a recording one afterwards
        // sends the bridge's replies into the page list.
        activity.webView = new WebView(activity) { @Override public void evaluateJavascript(String script, ValueCallback<String> callback) { page.add(script); } }; }

    /**
     * Null, empty, non-numeric and 11-digit ids are all dropped without any reply.
     */
    @Test public void badIdUnanswered() throws Exception { for (String id : new String[]{null, "", "x1", "12345678901"}) bridge.call(id, "state", "{}"); assertEquals("", answers()); }
    @Test public void malformedOrOversized() throws Exception {
        // The rejected requests are: a type with a stray digit, single-quoted JSON, trailing text,
        // 65 levels of nesting (64 pass, as unknownCommand shows), a 65535-character string, and
        // 40000 Cyrillic characters (80000 UTF-8 bytes).
        String[] calls = {"1state {}", "state {'a':1}", "state {} x", "state " + "[".repeat(65) + "]".repeat(65), "state \"" + "a".repeat(65535) + "\"", "state \"" + "я".repeat(40000) + "\""};
        // Each call is split at its first space into type and payload. The call is answered at
        // once, before answers() drains anything.
        for (int i = 0; i < calls.length; i++) { var c = calls[i].split(" ", 2); bridge.call("" + i, c[0], c[1]); assertEquals(answer(i, "Некорректный или слишком большой запрос"), page.get(page.size() - 1)); }
        assertEquals(calls.length, answers().split("\n").length); }
    @Test public void unknownCommand() throws Exception {
        // With 64 levels the payload is accepted, and the call reaches dispatch as an unknown
        // command. Each id is the payload's length, so 2 and 128.
        for (String payload : new String[]{"{}", "[".repeat(64) + "]".repeat(64)}) bridge.call("" + payload.length(), "nothing", payload);
        var unknown = "Неизвестная команда"; assertEquals(answer(2, unknown) + "\n" + answer(128, unknown), answers()); }
    @Test public void busyExecutor() throws Exception {
        // Seventeen tasks waiting on the latch occupy the executor, so the state call is refused
        // as busy.
        var gate = new CountDownLatch(1); for (int i = 0; i < 17; i++) App.instance.executor.execute(() -> { try { gate.await(); } catch (InterruptedException ignored) {} });
        // The finally block releases the blocked tasks even if the call throws, so the executor is
        // not left stuck for later tests.
        try { bridge.call("9", "state", "{}"); } finally { gate.countDown(); }
        while (!App.instance.executor.getQueue().isEmpty()) Thread.sleep(1);
        assertEquals(answer(9, "Слишком много действий. Дождитесь завершения предыдущего."), answers()); }
}
