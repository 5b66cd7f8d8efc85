package xyz.soltavex.android;

/** Mode 1: the update check on resume. Its failure is already recorded in UpdateManager.message. */
public final class BackgroundTask implements Runnable {
    public final int mode;
    public BackgroundTask(int mode) { this.mode = mode; }
    @Override public void run() { if (mode == 1) try { UpdateManager.checkForUpdate(); } catch (Exception ignored) {} }
}
