/*
 * Registers and removes the leavepulse_version and leavepulse_status placeholders with the shared
 * message parser. The version is fixed at registration, while the status asks the service for its
 * connection state each time the placeholder is resolved.
 */
package dev.ua.leavepulse.verified.placeholders;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.theroer.magicutils.logger.MessageParser;

/** The %leavepulse_version% and %leavepulse_status% placeholders of parsed texts such as the MOTD. */
public final class VerifiedPlaceholders {
    private VerifiedPlaceholders() {
    }

    public static void register(LeavePulseService service, String version) {
        MessageParser.registerPlaceholder("leavepulse_version", () -> version);
        MessageParser.registerPlaceholder("leavepulse_status", () -> service.isConnected() ? "online" : "offline");
    }

    public static void unregister() {
        MessageParser.unregisterPlaceholder("leavepulse_version");
        MessageParser.unregisterPlaceholder("leavepulse_status");
    }
}
