/*
 * Sends a change-pin request for the sender, with the first argument as the old PIN and the second
 * as the new one. PinCommand has already refused non-players and checked that exactly two 4 to 8
 * digit PINs were given, and a success also ends any pending restriction.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.auth.GameAuthService;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.concurrent.CompletableFuture;

/** /changepin &lt;old&gt; &lt;new&gt;. */
public final class ChangePinCommand extends PinCommand {
    public ChangePinCommand(Platform platform, GameAuthService authService, LoggerCore logger) {
        super(platform, authService, "/changepin <old> <new>", 2, "changepin");
    }

    @Override
    protected CompletableFuture<String> request(Audience sender, String[] pins) {
        return authService.changePin(sender.id(), pins[0], pins[1]);
    }
}
