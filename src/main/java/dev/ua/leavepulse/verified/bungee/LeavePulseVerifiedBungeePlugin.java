/*
 * Wires the LeavePulse agent into a BungeeCord proxy: onEnable builds a MagicUtils runtime, then a
 * maintenance controller, a gateway command handler and proxy listeners, starts the LeavePulse
 * service with a Bungee metrics provider, and adds optional LuckPerms team sync, whitelist, game
 * auth and backend relay pieces. The MOTD and favicon override holders and the favicon flag are
 * shared between the command handler, the ping listener and the metrics provider, while the bridge
 * state and playtime tracker are shared by the listeners and relays. The order matters: the
 * service must start before the relays, config and commands that use it. onDisable reports
 * power-off before closing the runtime that owns most components.
 */
package dev.ua.leavepulse.verified.bungee;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.leavepulse.verified.auth.GameAuthService;
import dev.ua.leavepulse.verified.bridge.DiscordBridgeState;
import dev.ua.leavepulse.verified.bridge.MinecraftToDiscordBridgeRelay;
import dev.ua.leavepulse.verified.commands.ChangePinCommand;
import dev.ua.leavepulse.verified.commands.GameAuthCommand;
import dev.ua.leavepulse.verified.commands.LeavePulseCommand;
import dev.ua.leavepulse.verified.commands.MaintenanceCommand;
import dev.ua.leavepulse.verified.commands.RegisterCommand;
import dev.ua.leavepulse.verified.commands.VerifiedCommandSupport;
import dev.ua.leavepulse.verified.commands.WhitelistCommand;
import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.diagnostics.VerifiedDiagnosticsSupport;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.leavepulse.verified.lifecycle.PlatformPlayerLifecycleRelay;
import dev.ua.leavepulse.verified.metrics.BStatsConfigReader;
import dev.ua.leavepulse.verified.metrics.BStatsSnapshot;
import dev.ua.leavepulse.verified.metrics.PlaytimeTracker;
import dev.ua.leavepulse.verified.placeholders.VerifiedPlaceholders;
import dev.ua.leavepulse.verified.team.LuckPermsTeamSyncService;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;
import dev.ua.theroer.magicutils.bootstrap.BungeeBootstrap;
import dev.ua.theroer.magicutils.bootstrap.MagicRuntime;
import dev.ua.theroer.magicutils.commands.CommandRegistry;
import dev.ua.theroer.magicutils.config.ConfigManager;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticsService;
import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.ManagedScheduler;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.platform.TaskSchedulers;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;

/**
 * Plugin entry point; every field below is filled in during onEnable, and onDisable clears only
 * the relay task, backendRelay, runtime and diagnosticsService.
 */
public final class LeavePulseVerifiedBungeePlugin extends Plugin {

    /**
     * Set from the ingest section on enable and on each config change; the metrics provider reads
     * it through includeFavicon::get, so it sees the current value without being rebuilt.
     */
    private final AtomicBoolean includeFavicon = new AtomicBoolean(false);
    /**
     * Passed to the command handler, whose getters supply the ping listener and metrics provider
     * with the current override.
     */
    private final AtomicReference<BaseComponent[]> motdOverride = new AtomicReference<>();
    private final AtomicReference<Favicon> faviconOverride = new AtomicReference<>();
    /**
     * One tracker is shared by the metrics provider and the player lifecycle relay.
     */
    private final PlaytimeTracker playtime = new PlaytimeTracker();
    /**
     * One state object is shared by the command handler, player listener, bridge relay and
     * lifecycle relay.
     */
    private final DiscordBridgeState bridgeState = new DiscordBridgeState();

    private MagicRuntime runtime;
    private ConfigManager configManager;
    private LoggerCore magicLogger;

    private LeavePulseService service;
    private WhitelistService whitelistService;
    private GameAuthService gameAuthService;
    private ManagedScheduler authScheduler;
    private BungeeMaintenanceController maintenanceController;
    private MinecraftToDiscordBridgeRelay minecraftToDiscordBridgeRelay;
    private Platform platform;
    private BungeeBackendRelay backendRelay;
    /**
     * Repeating refresh task for the backend relay; it is cancelled before each re-init and on
     * disable, so no more than one is scheduled at a time.
     */
    private ScheduledTask backendRelayRefreshTask;
    private DiagnosticsService diagnosticsService;

    @Override
    public void onEnable() {
        var proxy = getProxy();
        // The diagnostics configurer gets suppliers rather than values because these fields are
        // still null here; each supplier reads its field at the time diagnostics asks for it.
        BungeeBootstrap.RuntimeResult runtimeBootstrap = BungeeBootstrap.forPlugin(this, "LeavePulseAgent")
            .logger(getLogger())
            .initLanguage(true)
            .bindLoggerLanguage(true)
            .setMessagesManager(true)
            .registerMessages(true)
            .addMagicUtilsMessages(true)
            .translations(VerifiedMessages::register)
            .enableCommands()
            .permissionPrefix("leavepulse")
            .asyncExecutor(getExecutorService()::execute)
            .enableDiagnostics()
            .configureDiagnostics(VerifiedDiagnosticsSupport.registryConfigurer(
                () -> service,
                () -> whitelistService,
                () -> gameAuthService,
                () -> maintenanceController,
                () -> backendRelay
            ))
            .buildRuntime();
        runtime = runtimeBootstrap.runtime();
        platform = runtimeBootstrap.platform();
        configManager = runtimeBootstrap.configManager();
        magicLogger = runtimeBootstrap.logger();
        diagnosticsService = runtimeBootstrap.diagnosticsService();
        // Handed to the runtime under a key, so runtime.close() in onDisable covers it along with
        // the other managed components.
        maintenanceController = runtime.manage(
            "leavepulse.maintenance",
            new BungeeMaintenanceController(platform, proxy)
        );
        MagicHttpClient gatewayCommandClient = runtime.resource(
            "leavepulse.http.gatewayCommands",
            MagicHttpClient.builder(platform, configManager).build()
        ).require();

        BungeeGatewayCommandHandler commandHandler = new BungeeGatewayCommandHandler(
            proxy,
            platform,
            magicLogger,
            bridgeState,
            motdOverride,
            faviconOverride,
            gatewayCommandClient,
            maintenanceController
        );

        // The ping listener reads the overrides and asks the maintenance controller for its ping
        // description on each ping.
        proxy.getPluginManager().registerListener(
            this,
            new BungeePingListener(
                commandHandler.getMotdOverride(),
                commandHandler.getFaviconOverride(),
                maintenanceController::currentPingDescription
            )
        );
        proxy.getPluginManager().registerListener(
            this,
            new BungeeMaintenanceListener(maintenanceController)
        );
        proxy.getPluginManager().registerListener(this, new BungeePlayerListener(bridgeState));

        // The fixed version string is used only when the plugin description is missing.
        String pluginVersion = getDescription() != null ? getDescription().getVersion() : "0.12.2";
        service = runtime.manage("leavepulse.service", new LeavePulseService(runtime, magicLogger));

        // Evaluated lazily on each call; it looks for the bStats config next to this plugin's data
        // folder in both capitalisations, then under a relative plugins path, e.g. a data folder
        // of server/plugins/LeavePulseAgent yields server/plugins/bStats/config.yml first.
        Supplier<BStatsSnapshot> bStatsSupplier = () -> {
            Path dataDir = getDataFolder().toPath().toAbsolutePath();
            // getParent() is null only when the data folder is a filesystem root, in which case
            // the folder itself is searched.
            Path pluginsDir = dataDir.getParent() != null ? dataDir.getParent() : dataDir;
            return BStatsConfigReader.readFromCandidates(List.of(
                pluginsDir.resolve("bStats").resolve("config.yml"),
                pluginsDir.resolve("bstats").resolve("config.yml"),
                Path.of("plugins", "bStats", "config.yml"),
                Path.of("plugins", "bstats", "config.yml")
            ));
        };

        service.start(
            new BungeeMetricsProvider(
                proxy,
                includeFavicon::get,
                commandHandler.getMotdOverride()::get,
                commandHandler.getFaviconOverride()::get,
                playtime,
                bStatsSupplier,
                maintenanceController::isEnabled,
                maintenanceController::currentMessageText
            ),
            commandHandler,
            pluginVersion,
            "bungee"
        );

        // Team sync is created only when the LuckPerms API class is loadable, and the command
        // handler receives it before it starts.
        if (isLuckPermsAvailable()) {
            LuckPermsTeamSyncService teamSyncService = runtime.manage(
                "leavepulse.teamSync",
                new LuckPermsTeamSyncService(magicLogger, service::getGatewayClient, this)
            );
            commandHandler.setTeamSyncService(teamSyncService);
            teamSyncService.start();
        }
        // Both relays take the started service, so they must follow service.start.
        minecraftToDiscordBridgeRelay = runtime.manage(
            "leavepulse.bridgeRelay",
            new MinecraftToDiscordBridgeRelay(platform, service, bridgeState)
        );
        minecraftToDiscordBridgeRelay.start();
        runtime.manage("leavepulse.playerLifecycle", new PlatformPlayerLifecycleRelay(platform, service, playtime, bridgeState)).start();
        VerifiedPlaceholders.register(service, pluginVersion);
        // Placeholders are registered globally and removed when the runtime closes.
        runtime.onClose("leavepulse.placeholders", VerifiedPlaceholders::unregister);
        VerifiedConfig config = service.getConfig();
        // With no config, the whitelist, game auth and backend relay are all skipped and their
        // fields stay null.
        if (config != null) {
            includeFavicon.set(config.getIngest().isIncludeFavicon());
            maintenanceController.updateDefaultMessage(VerifiedMessages.raw("leavepulse.default.maintenance_message"));

            whitelistService = runtime.manage("leavepulse.whitelistService",
                new WhitelistService(magicLogger, config, service::getGatewayClient));
            BungeeWhitelistListener whitelistListener = new BungeeWhitelistListener(proxy, this, whitelistService, config);
            // The listener is set before start() so the first whitelist state change already
            // reconciles players who are online.
            whitelistService.setStateChangeListener(whitelistListener::reconcileOnlinePlayers);
            whitelistService.start();
            commandHandler.setWhitelistService(whitelistService);
            proxy.getPluginManager().registerListener(this, whitelistListener);

            // Game auth is decided once here; later config changes do not create or remove it.
            if (config.getGameAuth() != null && config.getGameAuth().isEnabled()) {
                authScheduler = runtime.manage(
                    "leavepulse.authScheduler",
                    TaskSchedulers.newManagedScheduler("leavepulse-auth-timeout")
                );
                // The auth service runs its timeouts on the managed scheduler's executor, and
                // onDisable shuts it down before runtime.close() closes that scheduler.
                gameAuthService = new GameAuthService(magicLogger, service.getGatewayClient(), config, authScheduler.executor());
                BungeeGameAuthListener authListener = new BungeeGameAuthListener(proxy, this, gameAuthService);
                proxy.getPluginManager().registerListener(this, authListener);
            }

            initBackendRelay(config);
        }

        // On each config change the favicon flag and default maintenance message are refreshed and
        // an existing whitelist service restarts; the backend relay is re-initialised when the
        // changed sections are unknown, empty or include backend_relay, e.g. a change to only
        // ingest leaves it alone.
        runtime.manage("leavepulse.configSubscription", configManager.subscribeChanges(VerifiedConfig.class, (updated, sections) -> {
            includeFavicon.set(updated.getIngest().isIncludeFavicon());
            maintenanceController.updateDefaultMessage(VerifiedMessages.raw("leavepulse.default.maintenance_message"));
            if (whitelistService != null) {
                whitelistService.restart();
            }
            if (sections == null || sections.isEmpty() || sections.contains("backend_relay")) {
                initBackendRelay(updated);
            }
        }));
        // Commands are registered last because their set depends on whether gameAuthService and
        // whitelistService were built above.
        registerCommands(runtimeBootstrap.commandRegistry());
        // Power-on is announced only after everything else in onEnable has been set up.
        service.notifyBridgePowerEvent("power_on", "bungee");
        magicLogger.info("LeavePulseAgent enabled.");
    }

    @Override
    public void onDisable() {
        // Power-off is sent while the service is still alive, before runtime.close() tears it
        // down.
        if (service != null) {
            service.notifyBridgePowerEvent("power_off", "bungee");
        }
        if (gameAuthService != null) gameAuthService.shutdown();
        if (backendRelayRefreshTask != null) {
            backendRelayRefreshTask.cancel();
            backendRelayRefreshTask = null;
        }
        backendRelay = null;
        if (runtime != null) {
            runtime.close();
            runtime = null;
        }
        diagnosticsService = null;
        if (magicLogger != null) {
            magicLogger.info("LeavePulseAgent disabled.");
        }
    }

    /**
     * Cancels any scheduled refresh, detaches the relay when the section is absent or disabled,
     * otherwise builds the relay once and starts an initial refresh plus an optional periodic one.
     * An existing relay is reused as is, so a reload refreshes its mapping and schedule but not
     * the config it was built with.
     */
    private void initBackendRelay(VerifiedConfig config) {
        if (backendRelayRefreshTask != null) {
            backendRelayRefreshTask.cancel();
            backendRelayRefreshTask = null;
        }
        VerifiedConfig.BackendRelay relayConfig = config.getBackendRelay();
        if (relayConfig == null || !relayConfig.isEnabled()) {
            if (backendRelay != null) {
                service.setBackendRelay(null);
                backendRelay = null;
            }
            return;
        }
        if (backendRelay == null) {
            MagicHttpClient serverClient = service.getServerClient();
            // Without a server client, no relay is created and no refresh task is scheduled.
            if (serverClient == null) {
                magicLogger.warn("Backend relay: server HTTP client not available, skipping");
                return;
            }
            backendRelay = new BungeeBackendRelay(getProxy(), magicLogger, config, serverClient);
            service.setBackendRelay(backendRelay);
        }
        // The refresh runs asynchronously; a failure is logged and swallowed by returning null, so
        // enable and reload carry on.
        backendRelay.refreshMapping().exceptionally(e -> {
            magicLogger.warn("Backend relay initial mapping refresh failed: " + e.getMessage());
            return null;
        });
        // A value of zero or less disables periodic refresh; 60 schedules the first refresh after
        // 60 seconds and then one every 60 seconds.
        int intervalSeconds = relayConfig.getRefreshIntervalSeconds();
        if (intervalSeconds > 0) {
            backendRelayRefreshTask = getProxy().getScheduler().schedule(this, () -> {
                // Guards against the field having been cleared since the task was scheduled.
                if (backendRelay != null) {
                    backendRelay.refreshMapping().exceptionally(e -> {
                        magicLogger.warn("Backend relay mapping refresh failed: " + e.getMessage());
                        return null;
                    });
                }
            }, intervalSeconds, intervalSeconds, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    private void registerCommands(CommandRegistry commandRegistry) {
        // Nothing is registered when the bootstrap gave no registry or when platform or logger are
        // missing.
        if (commandRegistry == null || magicLogger == null || platform == null) {
            return;
        }
        LeavePulseCommand command = new LeavePulseCommand(platform, service, magicLogger);
        // The root command is renamed and its lpa alias swapped for lpabg, so the proxy names
        // differ from the defaults.
        command.withName("leavepulsebungee")
            .removeAlias("lpa")
            .addAlias("lpabg");
        // Diagnostics is passed as a supplier so the subcommands read the field when they run,
        // which is null after disable.
        VerifiedCommandSupport.attachRootUtilitySubCommands(
            command,
            magicLogger,
            commandRegistry::commandManager,
            () -> diagnosticsService
        );
        commandRegistry.registerCommand(command, "leavepulsebungee");
        MaintenanceCommand maintenanceCommand = new MaintenanceCommand(platform, maintenanceController, magicLogger);
        maintenanceCommand.withName("maintenancebungee");
        commandRegistry.registerCommand(maintenanceCommand, "maintenancebungee");
        WhitelistCommand whitelistCommand = new WhitelistCommand(platform, whitelistService, magicLogger);
        whitelistCommand.withName("whitelistbungee")
            .removeAlias("wl")
            .addAlias("wlbg");
        commandRegistry.registerCommand(whitelistCommand, "whitelistbungee", "wlbg");
        // The auth commands exist only when game auth was enabled at startup.
        if (gameAuthService != null) {
            commandRegistry.registerCommand(new GameAuthCommand(platform, gameAuthService, magicLogger));
            commandRegistry.registerCommand(new RegisterCommand(platform, gameAuthService, magicLogger));
            commandRegistry.registerCommand(new ChangePinCommand(platform, gameAuthService, magicLogger));
        }
    }

    private boolean isLuckPermsAvailable() {
        try {
            // Passing false for initialize checks that the LuckPerms API is visible to this
            // plugin's class loader without running its static initialisers.
            Class.forName("net.luckperms.api.LuckPermsProvider", false, getClass().getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }
}
