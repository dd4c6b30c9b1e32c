package dev.ua.leavepulse.verified.auth;

import java.util.Locale;
import java.util.Set;

/** Rules of the PIN login: which commands a waiting player may use and what a PIN looks like. */
public final class GameAuthFlow {
    private static final Set<String> ALLOWED_COMMANDS = Set.of("/login", "/l", "/register", "/reg");

    private GameAuthFlow() {
    }

    public static boolean isAllowedCommand(String message) {
        return message != null && ALLOWED_COMMANDS.contains(message.trim().split("\\s+", 2)[0].toLowerCase(Locale.ROOT));
    }

    public static String timeoutKickKey() {
        return "leavepulse.auth.timeout_kick";
    }

    public static boolean isValidPin(String pin) {
        return pin != null && pin.matches("\\d{4,8}");
    }
}
