package xyz.soltavex.android;

/** Mode 0: pushes the state to the page every second. */
public final class PeriodicRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public PeriodicRunnable(int mode, MainActivity activity) { this.mode = mode; this.activity = activity; }
    @Override public void run() { if (mode != 0) return; activity.pushState(); activity.handler.postDelayed(this, 1000); }
}
