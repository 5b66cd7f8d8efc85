package xyz.soltavex.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.provider.Settings;

/** 0 asks for VPN consent (request 11) or connects at once when it is held; 2 opens the install permission screen. */
public final class ActivityTask implements Runnable {
    public final MainActivity activity;
    public final int mode;
    public ActivityTask(MainActivity activity, int mode) { this.activity = activity; this.mode = mode; }

    @Override public void run() {
        if (mode == 0) { Intent consent = VpnService.prepare(activity); if (consent != null) activity.startActivityForResult(consent, 11); else activity.onActivityResult(11, Activity.RESULT_OK, null); }
        else if (mode == 2) activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
    }
}
