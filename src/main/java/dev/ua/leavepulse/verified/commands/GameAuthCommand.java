/*
 * Logs the sender in with the single PIN argument, also under the alias l. PinCommand has already
 * refused non-players and anything but one 4 to 8 digit PIN. A success ends the player's
 * restriction in GameAuthService.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.auth.GameAuthService;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.concurrent.CompletableFuture;

/** /login &lt;pin&gt;. */
public final class GameAuthCommand extends PinCommand {
    public GameAuthCommand(Platform platform, GameAuthService authService, LoggerCore logger) {
        super(platform, authService, "/login <pin>", 1, "login", "l");
    }

    @Override
    protected CompletableFuture<String> request(Audience sender, String[] pins) {
        return authService.login(sender.id(), pins[0]);
    }
}
