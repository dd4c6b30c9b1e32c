/*
 * Assembles a BungeeCord plugin's runtime from a fluent builder: the caller sets flags and
 * callbacks, then buildRuntime creates the logger core, an optional message table, the platform,
 * the config manager, an optional diagnostics service and an optional command registry. The steps
 * run in a fixed order, so the message table exists before the logger is bound to it and the
 * platform exists before command handlers capture it. A logger or executor left unset falls back
 * to the plugin's own. Only the platform, config manager and logger go into the MagicRuntime; the
 * other parts are returned beside it.
 */
package dev.ua.theroer.magicutils.bootstrap;

import dev.ua.theroer.magicutils.commands.CommandManager;
import dev.ua.theroer.magicutils.commands.CommandRegistry;
import dev.ua.theroer.magicutils.config.ConfigManager;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticsService;
import dev.ua.theroer.magicutils.lang.Messages;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.platform.bungee.BungeePlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;

/** Builds the runtime of a Bungee plugin: logger, messages, platform, config, diagnostics and commands. */
public final class BungeeBootstrap {
    /**
     * Defaults for the two keys that CommandManager and MagicCommand send. They enter a table only
     * when addMagicUtilsMessages is set; without them, Messages.raw renders each key as its own
     * text.
     */
    private static final Map<String, String> LIBRARY_MESSAGES = Map.of(
            "magicutils.commands.no_permission", "<red>You do not have permission to use this command.",
            "magicutils.commands.usage", "<yellow>Usage: <usage>");

    private BungeeBootstrap() {
    }

    /**
     * Starts a builder with every language flag off and with commands and diagnostics disabled;
     * only the plugin is kept.
     */
    public static Builder forPlugin(Plugin plugin, String name) {
        return new Builder(plugin);
    }

    /** What a built runtime offers; the diagnostics service and command registry are null unless enabled. */
    public record RuntimeResult(MagicRuntime runtime, Platform platform, ConfigManager configManager, LoggerCore logger,
                                DiagnosticsService diagnosticsService, CommandRegistry commandRegistry) {
    }

    /** Each boolean gates one step of the language setup. */
    public static final class Builder {
        private final Plugin plugin;
        private Logger logger;
        private boolean initLanguage;
        private boolean bindLoggerLanguage;
        private boolean setMessagesManager;
        private boolean registerMessages;
        private boolean addMagicUtilsMessages;
        /**
         * A no-op by default, so registerMessages without translations leaves the table unchanged.
         */
        private Consumer<Messages> translations = messages -> { };
        private boolean commands;
        /**
         * Joined with a dot before each command's permission suffix: prefix "myplugin" and suffix
         * "reload" are checked as "myplugin.reload".
         */
        private String permissionPrefix;
        /**
         * When left null, buildRuntime uses the plugin's executor service for the platform's async
         * work.
         */
        private Executor asyncExecutor;
        private boolean diagnostics;
        /**
         * A no-op by default, so enableDiagnostics alone yields an empty service.
         */
        private Consumer<DiagnosticsService> diagnosticsConfigurer = service -> { };

        private Builder(Plugin plugin) {
            this.plugin = plugin;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder initLanguage(boolean value) {
            initLanguage = value;
            return this;
        }

        public Builder bindLoggerLanguage(boolean value) {
            bindLoggerLanguage = value;
            return this;
        }

        public Builder setMessagesManager(boolean value) {
            setMessagesManager = value;
            return this;
        }

        public Builder registerMessages(boolean value) {
            registerMessages = value;
            return this;
        }

        public Builder addMagicUtilsMessages(boolean value) {
            addMagicUtilsMessages = value;
            return this;
        }

        public Builder translations(Consumer<Messages> translations) {
            this.translations = translations;
            return this;
        }

        public Builder enableCommands() {
            commands = true;
            return this;
        }

        public Builder permissionPrefix(String prefix) {
            permissionPrefix = prefix;
            return this;
        }

        public Builder asyncExecutor(Executor executor) {
            asyncExecutor = executor;
            return this;
        }

        public Builder enableDiagnostics() {
            diagnostics = true;
            return this;
        }

        public Builder configureDiagnostics(Consumer<DiagnosticsService> configurer) {
            diagnosticsConfigurer = configurer;
            return this;
        }

        public RuntimeResult buildRuntime() {
            LoggerCore core = new LoggerCore(logger != null ? logger : plugin.getLogger());
            // The four language flags have effect only when initLanguage is set. Library defaults
            // are put first and translations run after them, so a translation that puts an
            // existing key replaces the default.
            if (initLanguage) {
                Messages messages = new Messages();
                if (addMagicUtilsMessages) {
                    messages.putAll(LIBRARY_MESSAGES);
                }
                if (registerMessages) {
                    translations.accept(messages);
                }
                if (setMessagesManager) {
                    // Replaces the process-wide table that permission and usage replies read;
                    // without this step those replies use whatever table is global at the time.
                    Messages.setGlobal(messages);
                }
                if (bindLoggerLanguage) {
                    core.bindMessages(messages);
                }
            }
            BungeePlatform platform = new BungeePlatform(plugin, asyncExecutor != null ? asyncExecutor : plugin.getExecutorService());
            ConfigManager configManager = new ConfigManager(plugin.getDataFolder().toPath(), core);
            DiagnosticsService diagnosticsService = null;
            if (diagnostics) {
                diagnosticsService = new DiagnosticsService();
                diagnosticsConfigurer.accept(diagnosticsService);
            }
            CommandRegistry registry = null;
            if (commands) {
                CommandManager manager = new CommandManager(permissionPrefix);
                // Receives the ordered name set from CommandRegistry: the first entry becomes the
                // primary name and the rest become aliases. For names [reload, rl, r] this
                // registers Command("reload", null, ["rl", "r"]). The null permission leaves the
                // proxy from gating the command, so the permission check happens only in
                // CommandManager.execute.
                registry = new CommandRegistry(manager, (command, names) -> {
                    List<String> all = new ArrayList<>(names);
                    String[] aliases = all.subList(1, all.size()).toArray(String[]::new);
                    plugin.getProxy().getPluginManager().registerCommand(plugin, new Command(all.get(0), null, aliases) {
                        @Override
                        public void execute(CommandSender sender, String[] args) {
                            // Each call wraps the Bungee sender in an Audience, so the manager and
                            // the command see only the platform-neutral type.
                            manager.execute(command, platform.audience(sender), args);
                        }
                    });
                });
            }
            // The diagnostics service and the registry are not handed to MagicRuntime, so its
            // close step does not reach them.
            return new RuntimeResult(new MagicRuntime(platform, configManager, core), platform, configManager, core,
                    diagnosticsService, registry);
        }
    }
}
