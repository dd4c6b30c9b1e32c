/*
 * Turns maintenance on or off through the controller and replies with the resulting state. on
 * joins all arguments with spaces into the message, so a bare on passes an empty string. Each
 * subcommand ends with the same status line.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.leavepulse.verified.maintenance.AbstractMaintenanceController;
import dev.ua.theroer.magicutils.commands.MagicCommand;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.Platform;

/** /maintenance on [message...]|off|status. */
public final class MaintenanceCommand extends MagicCommand {
    public MaintenanceCommand(Platform platform, AbstractMaintenanceController<?, ?> controller, LoggerCore logger) {
        super("maintenance", "maintenance");
        subCommand("on", (sender, args) -> {
            controller.enable(String.join(" ", args));
            status(sender, controller);
        });
        subCommand("off", (sender, args) -> {
            controller.disable();
            status(sender, controller);
        });
        subCommand("status", (sender, args) -> status(sender, controller));
    }

    private static void status(Audience sender, AbstractMaintenanceController<?, ?> controller) {
        // The message placeholder carries the controller's text only while maintenance is on;
        // otherwise it is an empty string.
        VerifiedMessages.send(sender, "leavepulse.maintenance.status", "state", controller.isEnabled() ? "on" : "off",
                "message", controller.isEnabled() ? controller.currentMessageText() : "");
    }
}
