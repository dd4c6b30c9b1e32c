/*
 * Holds every command added through CommandRegistry in a copy-on-write list and gates execution. A
 * command with a permission suffix runs only if the sender holds the prefix, a dot and that
 * suffix; otherwise the global table's no-permission message is sent and the command is skipped.
 */
package dev.ua.theroer.magicutils.commands;

import dev.ua.theroer.magicutils.lang.Messages;
import dev.ua.theroer.magicutils.platform.Audience;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the registered commands and runs them behind their permission. */
public final class CommandManager {
    private final String permissionPrefix;
    private final List<MagicCommand> commands = new CopyOnWriteArrayList<>();

    public CommandManager(String permissionPrefix) {
        this.permissionPrefix = permissionPrefix;
    }

    /**
     * Returns an immutable snapshot, so callers cannot add commands around the registry.
     */
    public List<MagicCommand> commands() {
        return List.copyOf(commands);
    }

    void add(MagicCommand command) {
        commands.add(command);
    }

    public void execute(MagicCommand command, Audience sender, String[] args) {
        // With prefix "myplugin" and permission "home", the sender needs "myplugin.home"; a null
        // permission skips the check.
        if (command.permission() != null && !sender.hasPermission(permissionPrefix + "." + command.permission())) {
            Messages.global().send(sender, "magicutils.commands.no_permission");
            return;
        }
        command.execute(sender, args);
    }
}
