/*
 * Startup with settings already stored keeps the selection and rebuilds the location list from the
 * stored remote data. A settings file that cannot be read leaves settings null and sets a startup
 * error that reaches both status and diagnostics.
 */
package xyz.soltavex.android;

import static org.junit.Assert.*;
import static subscription.SubscriptionClientTest.*;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import storage.InstallationKeys;
import subscription.SubscriptionClient;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    final App app = (App) RuntimeEnvironment.getApplication();

    @Test public void startKeepsSettings() throws Exception {
        // Both values are put before onCreate runs. A fresh InstallationKeys over the same app
        // must already read "DE" back, so put has reached the store by then.
        var remote = new JSONObject(GOOD); app.settings.put("selected", "DE"); app.settings.put("remote", remote);
        assertEquals("DE", new InstallationKeys(app).read().get("selected"));
        app.onCreate(); assertEquals(j("DE", SubscriptionClient.buildLocationList(remote), ""), j(app.selected, app.locations, app.startupError)); }
    @Test public void brokenStore() throws Exception {
        // Writing "{x", which is unterminated JSON, into the no-backup settings.json makes the
        // next onCreate fail to open the store.
        Files.write(new File(app.getNoBackupFilesDir(), "settings.json").toPath(), "{x".getBytes());
        app.settings = null; app.onCreate(); app.error = "runtime";
        var status = app.getStatus(); assertTrue(app.settings == null && app.startupError.startsWith("Не удалось открыть"));
        // The status error is the startup error, even though app.error was set to "runtime" just
        // before. The engine falls back to "auto" and linked to false.
        assertEquals(app.startupError + " auto false auto", j(status.get("error"), status.get("engine"), status.get("linked"), app.getDiagnostics().get("engine"))); }
}
