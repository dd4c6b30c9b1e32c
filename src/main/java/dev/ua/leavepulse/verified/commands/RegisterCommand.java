/*
 * Registers the sender under their name with the PIN. The two validated arguments must be equal;
 * otherwise it answers pin_mismatch without contacting the gateway. A successful registration ends
 * the restriction just like a login.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.auth.GameAuthService;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.concurrent.CompletableFuture;

/** /register &lt;pin&gt; &lt;pin&gt;. */
public final class RegisterCommand extends PinCommand {
    public RegisterCommand(Platform platform, GameAuthService authService, LoggerCore logger) {
        super(platform, authService, "/register <pin> <pin>", 2, "register", "reg");
    }

    @Override
    protected CompletableFuture<String> request(Audience sender, String[] pins) {
        if (!pins[0].equals(pins[1])) {
            return CompletableFuture.completedFuture("leavepulse.auth.pin_mismatch");
        }
        return authService.register(sender.id(), sender.name(), pins[0]);
    }
}
