/*
 * Runs one background job chosen by mode. Mode 1 passes its bridge and uri to Bridge.runShare. Any
 * other mode downloads the update through UpdateManager, opens the package installer on it and
 * reports the outcome in UpdateManager.message.
 */
package tasks;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONObject;

import xyz.soltavex.android.Bridge;
import xyz.soltavex.android.MainActivity;
import xyz.soltavex.android.UpdateManager;

/** Mode 1 shares an exported file; mode 3 downloads and verifies an update, then opens the installer. */
public final class TaskRunnable implements Runnable {
    public final int mode;
    public Bridge bridge; public Uri uri;
    public MainActivity activity; public JSONObject update;

    public TaskRunnable(Bridge bridge, Uri uri, int mode) { this.mode = mode; this.bridge = bridge; this.uri = uri; }
    public TaskRunnable(MainActivity activity, JSONObject update, int mode) { this.mode = mode; this.activity = activity; this.update = update; }

    @Override public void run() {
        if (mode == 1) { Bridge.runShare(bridge, uri); return; }
        // busy is cleared in finally after success and failure alike, so a later update can start.
        try {
            File file = UpdateManager.downloadUpdate(activity, update);
            // The file is handed out as a content URI with read permission granted, so the
            // installer can open a private file. The authority must match a FileProvider the app
            // declares.
            Uri content = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            UpdateManager.message = "Подтвердите установку обновления. VPN отключится на время установки.";
        } catch (Exception e) {
            UpdateManager.message = "Не удалось скачать или проверить обновление. Повторите позже.";
        } finally { UpdateManager.busy = false; }
    }
}
