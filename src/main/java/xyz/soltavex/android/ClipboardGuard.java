package xyz.soltavex.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Handler;
import android.os.Looper;

/** Remembers what the app copied and until when, so it can be cleared from the clipboard later. */
public final class ClipboardGuard {
    public static volatile String copiedText;
    /** An elapsedRealtime deadline. */
    public static volatile long copiedAt;
    public static final Handler handler = new Handler(Looper.getMainLooper());

    /** Clears the clipboard only while it still holds the copied text, then forgets the text. */
    public static synchronized void clearCopiedText() {
        String text = copiedText; if (text == null) return;
        ClipboardManager clipboard = App.instance.getSystemService(ClipboardManager.class);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0 && text.equals(String.valueOf(clip.getItemAt(0).getText()))) clipboard.clearPrimaryClip();
        copiedText = null;
    }
}
