/*
 * Runs the bundled native binary as a child process and owns it along with a local server socket.
 * start binds the socket, serves it on a daemon thread and launches the binary with the socket
 * name in SR_PROTECT_SOCKET. It then writes the config to the binary's stdin and waits up to 20
 * seconds for ReadyWaiter to see READY. After that, output and watch threads take over, and close
 * stops the process and closes the socket.
 */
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

public final class XrayRunner implements AutoCloseable {
    public Process process;
    public LocalServerSocket protectSocket;

    public volatile boolean closed;

    @Override
    public final void close() {
        this.closed = true;
        Process xrayProcess = this.process;
        if (xrayProcess != null) {
            try {
                xrayProcess.getOutputStream().close();
            } catch (Exception ignored) {
            }
            this.process.destroy();
            try {
                if (!this.process.waitFor(2L, TimeUnit.SECONDS)) {
                    this.process.destroyForcibly();
                }
            } catch (Exception ignored) {
            }
            this.process = null;
        }
        LocalServerSocket protectSocket = this.protectSocket;
        if (protectSocket != null) {
            try {
                protectSocket.close();
            } catch (Exception ignored) {
            }
        }
    }

    public final void start(TunnelService tunnelService, JSONObject config) throws IOException, InterruptedException, ExecutionException, TimeoutException {
        String socketName = "sr-protect-" + InstallationKeys.newSecret();
        // Bound before the binary starts, so the socket already exists when the child looks up
        // SR_PROTECT_SOCKET.
        this.protectSocket = new LocalServerSocket(socketName);
        Thread thread = new Thread(new TunnelTask(this, tunnelService), "sr-protect");
        thread.setDaemon(true);
        thread.start();
        File binary = new File(tunnelService.getApplicationInfo().nativeLibraryDir, "libsrxray.so");
        ProcessBuilder processBuilder = new ProcessBuilder(binary.getPath());
        processBuilder.environment().put("SR_PROTECT_SOCKET", socketName);
        // With stderr merged in, one reader drains both streams, and READY counts on either.
        processBuilder.redirectErrorStream(true);
        this.process = processBuilder.start();
        this.process.getOutputStream().write((config.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        this.process.getOutputStream().flush();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(this.process.getInputStream(), StandardCharsets.UTF_8));
        FutureTask<Boolean> futureTask = new FutureTask<>(new ReadyWaiter(bufferedReader));
        Thread startThread = new Thread(futureTask, "sr-xray-start");
        startThread.setDaemon(true);
        startThread.start();
        // After 20 seconds a TimeoutException reaches the caller. A false result means end of
        // stream or no READY within the line limit.
        if (!futureTask.get(20L, TimeUnit.SECONDS)) {
            throw new IOException("Xray startup failed");
        }
        App.instance.addEvent("XRAY_STARTED");
        // The same buffered reader is passed on, so any lines it has already read past READY are
        // not lost.
        Thread outputThread = new Thread(new MultiTaskRunnable(3, bufferedReader), "sr-xray-output");
        outputThread.setDaemon(true);
        outputThread.start();
        Thread watchThread = new Thread(new ResultDispatchRunnable(this, this.process, tunnelService, 1), "sr-xray-watch");
        watchThread.setDaemon(true);
        watchThread.start();
    }
}
