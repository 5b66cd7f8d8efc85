package xyz.soltavex.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.SystemClock;

import java.io.BufferedReader;

/** 0 pushes the state to the page, 2 copies a text for one minute, 3 drains the Xray output. */
public final class MultiTaskRunnable implements Runnable {
    public final int mode;
    public final Object value;
    public MultiTaskRunnable(int mode, Object value) { this.mode = mode; this.value = value; }

    @Override public void run() {
        switch (mode) {
            case 0 -> Bridge.runPushState((Bridge) value);
            case 2 -> {
                App.instance.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Hushway", (String) value));
                ClipboardGuard.copiedText = (String) value; ClipboardGuard.copiedAt = SystemClock.elapsedRealtime() + 60000;
                ClipboardGuard.handler.postDelayed(() -> { if (ClipboardGuard.copiedText != null && SystemClock.elapsedRealtime() >= ClipboardGuard.copiedAt) ClipboardGuard.clearCopiedText(); }, 60000);
            }
            // The app keeps no logs, so the output is read only to keep the process from blocking.
            case 3 -> { try { BufferedReader reader = (BufferedReader) value; while (reader.readLine() != null) {} } catch (Exception ignored) {} }
        }
    }
}
