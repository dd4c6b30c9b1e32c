/*
 * Whitelist command, also available as wl, offering status and reload. status shows enabled or off
 * together with the current entry count. reload starts an asynchronous refresh and reports the
 * outcome on the main thread, logging a failure as well.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;
import dev.ua.theroer.magicutils.commands.MagicCommand;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.function.BiConsumer;

/** /whitelist status|reload; answers "unavailable" when the plugin runs without a whitelist service. */
public final class WhitelistCommand extends MagicCommand {
    public WhitelistCommand(Platform platform, WhitelistService service, LoggerCore logger) {
        super("whitelist", "whitelist", "wl");
        // Without a service both subcommands still exist and answer with the unavailable message;
        // the return skips the handlers that would use the service.
        if (service == null) {
            BiConsumer<Audience, String[]> unavailable = (sender, args) ->
                    VerifiedMessages.send(sender, "leavepulse.command.unavailable", "part", "Whitelist");
            subCommand("status", unavailable);
            subCommand("reload", unavailable);
            return;
        }
        subCommand("status", (sender, args) -> VerifiedMessages.send(sender, "leavepulse.whitelist.status",
                "state", service.isEnabled() ? "enabled" : "off", "count", String.valueOf(service.size())));
        subCommand("reload", (sender, args) -> service.refresh().whenComplete((done, error) -> platform.runOnMain(() -> {
            if (error != null) {
                logger.warn("Whitelist reload failed: " + error.getMessage());
                // String.valueOf turns a missing error message into "null" rather than failing.
                VerifiedMessages.send(sender, "leavepulse.whitelist.reload_failed", "error", String.valueOf(error.getMessage()));
            } else {
                VerifiedMessages.send(sender, "leavepulse.whitelist.reloaded");
            }
        })));
    }
}
