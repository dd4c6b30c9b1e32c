/*
 * Holds the plugin's English MiniMessage texts and the helpers that look them up and send them.
 * register() copies the whole table into the Messages instance it is given. raw() and send()
 * always read Messages.global(), so they find these keys only when register() was called on that
 * global instance.
 */
package dev.ua.leavepulse.verified.lang;

import dev.ua.theroer.magicutils.lang.Messages;
import dev.ua.theroer.magicutils.platform.Audience;

import java.util.Map;

/** The plugin's texts (MiniMessage); one language ships. */
public final class VerifiedMessages {
    /**
     * Names in angle brackets such as <author>, <content> or <state> are filled from the
     * name/value pairs given to send(). Gateway chat, for example, passes "author" and "content".
     * The backslash in "\\<pin>" reaches MiniMessage as "\<pin>", an escaped tag, so players see
     * the literal text <pin> rather than a placeholder.
     */
    private static final Map<String, String> ENGLISH = Map.ofEntries(
            Map.entry("leavepulse.default.maintenance_message", "Server is under maintenance."),
            Map.entry("leavepulse.bridge.discord_chat", "<blue>[Discord]</blue> <gray><author>:</gray> <content>"),
            Map.entry("leavepulse.auth.reminder_login", "<yellow>Log in: /login \\<pin>"),
            Map.entry("leavepulse.auth.reminder_register", "<yellow>Register: /register \\<pin> \\<pin>"),
            Map.entry("leavepulse.auth.timeout_kick", "<red>Login timed out."),
            Map.entry("leavepulse.auth.invalid_pin", "<red>PIN: 4-8 digits. <usage>"),
            Map.entry("leavepulse.auth.pin_mismatch", "<red>The two PINs differ."),
            Map.entry("leavepulse.auth.players_only", "<red>Players only."),
            Map.entry("leavepulse.auth.login_success", "<green>Logged in."),
            Map.entry("leavepulse.auth.login_failed", "<red>Wrong PIN."),
            Map.entry("leavepulse.auth.register_success", "<green>Registered."),
            Map.entry("leavepulse.auth.register_failed", "<red>Already registered."),
            Map.entry("leavepulse.auth.changepin_success", "<green>PIN changed."),
            Map.entry("leavepulse.auth.changepin_failed", "<red>Wrong old PIN."),
            Map.entry("leavepulse.auth.error", "<red>Login service unavailable."),
            Map.entry("leavepulse.command.status", "<gray>LeavePulse: <state>, server id <server_id>"),
            Map.entry("leavepulse.command.reloaded", "<green>Reloaded."),
            Map.entry("leavepulse.command.help_line", "<gray>/<command> <aliases>"),
            Map.entry("leavepulse.command.diagnostics_line", "<gray><name>: <value>"),
            Map.entry("leavepulse.command.unavailable", "<red><part> is unavailable."),
            Map.entry("leavepulse.maintenance.status", "<yellow>Maintenance is <state>. <message>"),
            Map.entry("leavepulse.whitelist.status", "<gray>Whitelist: <state>, <count> entries"),
            Map.entry("leavepulse.whitelist.reloaded", "<green>Whitelist reloaded."),
            Map.entry("leavepulse.whitelist.reload_failed", "<red>Whitelist reload failed: <error>"));

    private VerifiedMessages() {
    }

    public static void register(Messages messages) {
        messages.putAll(ENGLISH);
    }

    public static String raw(String key) {
        return Messages.global().raw(key);
    }

    /** The viewer does not change the text while one language ships. */
    public static String raw(Object viewer, String key) {
        return raw(key);
    }

    /**
     * nameValuePairs alternate between name and value, for example "author", "Steve", "content",
     * "hi".
     */
    public static void send(Audience audience, String key, String... nameValuePairs) {
        Messages.global().send(audience, key, nameValuePairs);
    }
}
