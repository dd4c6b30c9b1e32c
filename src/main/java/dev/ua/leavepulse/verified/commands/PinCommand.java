/*
 * Shared execute for the PIN commands. Subclasses pass the usage text, the exact argument count
 * and their names, and they implement request. A sender without an id is refused. A wrong argument
 * count, or any argument that isn't 4 to 8 digits, gets the usage text, e.g. /login 12a4 or
 * /register 1234. Otherwise request returns a message key that is sent back to the sender.
 */
package dev.ua.leavepulse.verified.commands;

import dev.ua.leavepulse.verified.auth.GameAuthFlow;
import dev.ua.leavepulse.verified.auth.GameAuthService;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.theroer.magicutils.commands.MagicCommand;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

/** Base of the players' PIN commands: players only, and the PIN format is checked before any request. */
abstract class PinCommand extends MagicCommand {
    protected final GameAuthService authService;
    private final Platform platform;
    private final String usage;
    private final int pins;

    PinCommand(Platform platform, GameAuthService authService, String usage, int pins, String name, String... aliases) {
        super(name, null, aliases);
        this.authService = authService;
        this.platform = platform;
        this.usage = usage;
        this.pins = pins;
    }

    @Override
    public void execute(Audience sender, String[] args) {
        if (sender.id() == null) {
            VerifiedMessages.send(sender, "leavepulse.auth.players_only");
        } else if (args.length != pins || !Arrays.stream(args).allMatch(GameAuthFlow::isValidPin)) {
            VerifiedMessages.send(sender, "leavepulse.auth.invalid_pin", "usage", usage);
        } else {
            // The reply goes through runOnMain instead of being sent from whichever thread
            // completes the future.
            request(sender, args).thenAccept(key -> platform.runOnMain(() -> VerifiedMessages.send(sender, key)));
        }
    }

    protected abstract CompletableFuture<String> request(Audience sender, String[] pins);
}
