package xyz.soltavex.android;

import org.json.JSONObject;

/**
 * Mode 0 hands an answer to the page's result callback. Mode 1 waits for the Xray process to end
 * and, unless its runner was closed on purpose, queues the exit handling on the service.
 */
public final class ResultDispatchRunnable implements Runnable {
    public final int mode;
    public MainActivity activity; public String id; public JSONObject answer;
    public XrayRunner runner; public Process process; public TunnelService service;

    public ResultDispatchRunnable(MainActivity activity, String id, JSONObject answer, int mode) { this.mode = mode; this.activity = activity; this.id = id; this.answer = answer; }
    public ResultDispatchRunnable(XrayRunner runner, Process process, TunnelService service, int mode) { this.mode = mode; this.runner = runner; this.process = process; this.service = service; }

    @Override public void run() {
        if (mode == 0) { try { activity.webView.evaluateJavascript("window.onNativeResult(" + JSONObject.quote(id) + "," + answer + ")", null); } catch (Exception ignored) {} return; }
        try { process.waitFor(); } catch (InterruptedException e) { return; }
        if (!runner.closed) try { service.executor.execute(new TunnelTask(service, runner)); } catch (Exception ignored) {}
    }
}
