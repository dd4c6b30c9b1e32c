/*
 * Base class for commands that dispatch on their first argument. Subcommand handlers are stored by
 * name; execute looks up the lower-cased first argument and passes the remaining arguments to that
 * handler. With no arguments or an unknown first argument, the sender gets the global usage
 * message, which lists the subcommand names in registration order.
 */
package dev.ua.theroer.magicutils.commands;

import dev.ua.theroer.magicutils.lang.Messages;
import dev.ua.theroer.magicutils.platform.Audience;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/** A command with a name, aliases, an optional permission suffix and subcommands. */
public abstract class MagicCommand {
    private final String permission;
    private final Set<String> aliases = new LinkedHashSet<>();
    /**
     * Looked up with the first argument lower-cased in the ROOT locale, so a key containing
     * upper-case letters can never be reached.
     */
    private final Map<String, BiConsumer<Audience, String[]>> subCommands = new LinkedHashMap<>();
    private String name;

    /** The permission is a suffix under the registry's prefix; null lets everyone run the command. */
    protected MagicCommand(String name, String permission, String... aliases) {
        this.name = name;
        this.permission = permission;
        this.aliases.addAll(List.of(aliases));
    }

    /**
     * Changes the name shown in usage lines; CommandRegistry reads the name only at registration,
     * so a change after that does not rename the platform command.
     */
    public MagicCommand withName(String name) {
        this.name = name;
        return this;
    }

    public MagicCommand addAlias(String alias) {
        aliases.add(alias);
        return this;
    }

    public MagicCommand removeAlias(String alias) {
        aliases.remove(alias);
        return this;
    }

    public String name() {
        return name;
    }

    /**
     * Returns an immutable copy, so callers cannot change the aliases except through addAlias and
     * removeAlias.
     */
    public Set<String> aliases() {
        return Set.copyOf(aliases);
    }

    public String permission() {
        return permission;
    }

    public void subCommand(String name, BiConsumer<Audience, String[]> handler) {
        subCommands.put(name, handler);
    }

    public void execute(Audience sender, String[] args) {
        // For args ["Reload", "all"], the key is "reload" and the handler receives ["all"]. For a
        // command "home" with subcommands set and tp, a miss sends "/home <set|tp>"; with no
        // subcommands the usage line is "/home <>".
        BiConsumer<Audience, String[]> handler = args.length > 0 ? subCommands.get(args[0].toLowerCase(Locale.ROOT)) : null;
        if (handler == null) {
            Messages.global().send(sender, "magicutils.commands.usage",
                    "usage", "/" + name + " <" + String.join("|", subCommands.keySet()) + ">");
            return;
        }
        handler.accept(sender, Arrays.copyOfRange(args, 1, args.length));
    }
}
