/*
 * Adds help and diagnostics subcommands to a given root command. Both suppliers are resolved each
 * time a subcommand runs, not when it is attached, so the command manager and diagnostics service
 * can be created afterwards.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.theroer.magicutils.commands.CommandManager;
import dev.ua.theroer.magicutils.commands.MagicCommand;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticsService;
import dev.ua.theroer.magicutils.logger.LoggerCore;

import java.util.function.Supplier;

/** The help and diagnostics subcommands of the root command. */
public final class VerifiedCommandSupport {
    private VerifiedCommandSupport() {
    }

    public static void attachRootUtilitySubCommands(MagicCommand command, LoggerCore logger,
                                                    Supplier<CommandManager> commandManager,
                                                    Supplier<DiagnosticsService> diagnostics) {
        command.subCommand("help", (sender, args) -> {
            // One line per registered command, with its aliases joined by commas; a command
            // without aliases shows an empty string.
            for (MagicCommand registered : commandManager.get().commands()) {
                VerifiedMessages.send(sender, "leavepulse.command.help_line",
                        "command", registered.name(), "aliases", String.join(", ", registered.aliases()));
            }
        });
        command.subCommand("diagnostics", (sender, args) -> {
            // Each diagnostics entry is both logged and sent to the sender.
            diagnostics.get().report().forEach((name, value) -> {
                logger.info("Diagnostics " + name + ": " + value);
                VerifiedMessages.send(sender, "leavepulse.command.diagnostics_line", "name", name, "value", value);
            });
        });
    }
}
