package xyz.soltavex.android;

import storage.InstallationKeys;

import android.net.LocalServerSocket;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * Owns the libsrxray.so child process and its protect socket, and close() releases both.
 */
public final class XrayRunner implements AutoCloseable {
    public Process process;
    public LocalServerSocket protectSocket;

    public volatile boolean closed;

    /**
     * Closes stdin, asks the process to exit, waits up to two seconds, then kills it. Exceptions
     * are swallowed so the socket still gets closed.
     */
    @Override
    public final void close() {
        this.closed = true;
        Process xrayProcess = this.process;
        if (xrayProcess != null) {
            try {
                xrayProcess.getOutputStream().close();
            } catch (Exception e) {
            }
            this.process.destroy();
            try {
                if (!this.process.waitFor(2L, TimeUnit.SECONDS)) {
                    this.process.destroyForcibly();
                }
            } catch (Exception e2) {
            }
            this.process = null;
        }
        LocalServerSocket protectSocket = this.protectSocket;
        if (protectSocket != null) {
            try {
                protectSocket.close();
            } catch (Exception e3) {
            }
        }
    }

    /**
     * If this throws, process and socket may still be set, so the caller has to call close().
     */
    public final void start(TunnelService tunnelService, JSONObject jSONObject) throws IOException, InterruptedException, ExecutionException, TimeoutException {
        String sRProtectSocket = "sr-protect-" + InstallationKeys.newSecret();
        // The socket is bound before the process starts, so the name passed in SR_PROTECT_SOCKET
        // already exists at launch.
        LocalServerSocket localServerSocket = new LocalServerSocket(sRProtectSocket);
        this.protectSocket = localServerSocket;
        Thread thread = new Thread(new TunnelTask(this, tunnelService), "sr-protect");
        thread.setDaemon(true);
        thread.start();
        File fileLibsrxray = new File(tunnelService.getApplicationInfo().nativeLibraryDir, "libsrxray.so");
        ProcessBuilder processBuilder = new ProcessBuilder(fileLibsrxray.getPath());
        processBuilder.environment().put("SR_PROTECT_SOCKET", sRProtectSocket);
        // Stderr is merged into the output that is scanned for READY, so the process cannot stall
        // on an unread error stream.
        processBuilder.redirectErrorStream(true);
        Process processStart = processBuilder.start();
        this.process = processStart;
        // The config is sent as one JSON line, and stdin stays open until close().
        processStart.getOutputStream().write((jSONObject.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        this.process.getOutputStream().flush();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(this.process.getInputStream(), StandardCharsets.UTF_8));
        FutureTask futureTask = new FutureTask(new ReadyWaiter(bufferedReader));
        Thread thread2 = new Thread(futureTask, "sr-xray-start");
        thread2.setDaemon(true);
        thread2.start();
        // The wait runs on another thread so readLine cannot block startup past 20 seconds. On
        // timeout the exception propagates and the daemon thread stays blocked.
        Boolean bool = (Boolean) futureTask.get(20L, TimeUnit.SECONDS);
        if (!bool.booleanValue()) {
            throw new IOException("Xray startup failed");
        }
        App.instance.addEvent("XRAY_STARTED");
        Process process = this.process;
        // Reuses the same BufferedReader so output already buffered after READY is not lost.
        Thread thread3 = new Thread(new MultiTaskRunnable(3, bufferedReader), "sr-xray-output");
        thread3.setDaemon(true);
        thread3.start();
        Thread thread4 = new Thread(new ResultDispatchRunnable(this, process, tunnelService, 1), "sr-xray-watch");
        thread4.setDaemon(true);
        thread4.start();
    }
}
