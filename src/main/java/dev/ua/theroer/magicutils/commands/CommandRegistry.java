/*
 * Registers a command in a fixed order: first in the manager's list, then through the registrar
 * callback that binds its names on the platform.
 */
package dev.ua.theroer.magicutils.commands;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

/** Registers commands with the manager and, through the registrar, with the platform. */
public final class CommandRegistry {
    private final CommandManager commandManager;
    private final BiConsumer<MagicCommand, Set<String>> registrar;

    public CommandRegistry(CommandManager commandManager, BiConsumer<MagicCommand, Set<String>> registrar) {
        this.commandManager = commandManager;
        this.registrar = registrar;
    }

    public void registerCommand(MagicCommand command, String... aliases) {
        // A LinkedHashSet keeps insertion order and drops duplicates. For name "home", command
        // aliases {"h"} and extra aliases "h" and "base", the set is [home, h, base], and the
        // Bungee registrar takes the first entry as the primary name. Names are captured here, so
        // later alias changes on the command do not reach the platform.
        Set<String> names = new LinkedHashSet<>();
        names.add(command.name());
        names.addAll(command.aliases());
        names.addAll(List.of(aliases));
        commandManager.add(command);
        registrar.accept(command, names);
    }

    public CommandManager commandManager() {
        return commandManager;
    }
}
