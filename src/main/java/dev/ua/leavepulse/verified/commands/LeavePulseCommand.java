/*
 * Admin command that is also reachable as lpa. status reports whether the last ingest round
 * reached the gateway, with the configured server id, or - when config.yml failed to load. reload
 * asks the runtime's config manager to reload, confirms to the sender, and leaves client
 * rebuilding to LeavePulseService's change callback.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.theroer.magicutils.commands.MagicCommand;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Platform;

/** /leavepulse status|reload. */
public final class LeavePulseCommand extends MagicCommand {
    public LeavePulseCommand(Platform platform, LeavePulseService service, LoggerCore logger) {
        super("leavepulse", "admin", "lpa");
        subCommand("status", (sender, args) -> VerifiedMessages.send(sender, "leavepulse.command.status",
                "state", service.isConnected() ? "connected" : "not connected",
                "server_id", service.getConfig() != null ? String.valueOf(service.getConfig().getServerId()) : "-"));
        subCommand("reload", (sender, args) -> {
            service.reload();
            VerifiedMessages.send(sender, "leavepulse.command.reloaded");
        });
    }
}
