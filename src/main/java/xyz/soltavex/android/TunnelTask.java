/*
 * Runs one of two Xray jobs, picked by constructor argument order: TunnelService first gives mode
 * 0, the exit handler, and XrayRunner first gives mode 1, the socket-protection loop. Mode 0
 * answers the engine stopping by falling back to sing-box or ending the service with an error.
 * Mode 1 serves protect requests on the runner's local socket until the runner is closed.
 */
package xyz.soltavex.android;

import android.net.LocalSocket;
import android.os.ParcelFileDescriptor;
import android.system.Os;

import java.io.FileDescriptor;

public final class TunnelTask implements Runnable {
    public final int mode;
    public final TunnelService service;
    public final XrayRunner server;

    public TunnelTask(TunnelService service, XrayRunner server) {
        mode = 0;
        this.service = service;
        this.server = server;
    }

    public TunnelTask(XrayRunner server, TunnelService service) {
        mode = 1;
        this.server = server;
        this.service = service;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                // A stopped service or an already replaced runner returns early, so a stale exit
                // cannot tear down a newer tunnel.
                if (!service.running || server != service.xrayEngine) return;
                App.instance.addEvent("XRAY_EXITED");
                // This local mode shadows the field; teardown runs before either branch so the old
                // tunnel is gone before restarting or stopping.
                String mode = App.instance.settings.read().optString("engine", "auto"); service.teardown();
                if ("auto".equals(mode)) { service.fallbackToSingBox = true; App.instance.addEvent("ENGINE_FALLBACK_SING_BOX"); service.startTunnel(false); }
                else { service.running = false; App.instance.error = "Xray остановился. Выберите «Автоматически» или sing-box в настройках."; App.instance.status = "error"; service.stopSelf(); }
            }
            case 1 -> {
                while (!server.closed) {
                    try (LocalSocket socket = server.protectSocket.accept()) {
                        // The timeout keeps a silent peer from blocking the loop for more than
                        // three seconds per read.
                        socket.setSoTimeout(3000);
                        // Peers from another uid are closed with no reply.
                        if (socket.getPeerCredentials().getUid() == android.os.Process.myUid()) {
                            int request = socket.getInputStream().read(); FileDescriptor[] fds = socket.getAncillaryFileDescriptors(); int result = 0;
                            // Only request byte 1 with exactly one descriptor is protected,
                            // through a dup closed by try-with-resources; every received
                            // descriptor is closed in finally, and the reply byte is 1 on success,
                            // else 0.
                            if (fds != null) try { if (request == 1 && fds.length == 1) try (ParcelFileDescriptor duplicate = ParcelFileDescriptor.dup(fds[0])) { result = service.protect(duplicate.getFd()) ? 1 : 0; } } finally { for (FileDescriptor fd : fds) try { Os.close(fd); } catch (Exception ignored) {} }
                            socket.getOutputStream().write(result);
                        }
                    } catch (Exception exception) { if (!server.closed) App.instance.addEvent("XRAY_SOCKET_PROTECTION_FAILED"); }
                }
            }
        }
    }
}
