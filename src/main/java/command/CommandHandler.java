package command;

import io.nekohasekai.libbox.CommandServerHandler;

import xyz.soltavex.android.TunnelService;

/**
 * The core's command server handler for one TunnelService. The core calls back into none of its
 * methods, so it only ties the server to the service that made it.
 */
public final class CommandHandler implements CommandServerHandler {
    public final TunnelService service;
    public CommandHandler(TunnelService service) { this.service = service; }
}
