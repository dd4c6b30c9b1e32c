/*
 * Carries out commands the gateway sends and answers each with a future GatewayCommandResult.
 * handle() dispatches on the command type. Bridge, whitelist, team-sync and unknown commands
 * answer from the calling thread or from the service's own future. Chat and maintenance work is
 * moved onto the platform's main thread through runOnMain. The maintenance controller, whitelist
 * and team-sync services arrive later through setters and may still be null, in which case their
 * commands answer "<part> is not available". Subclasses supply MOTD, avatar and linked-player
 * chat, and can use the shared main-thread and logging helpers.
 */
package dev.ua.leavepulse.verified.gateway;

import dev.ua.leavepulse.verified.bridge.DiscordBridgeChatMessage;
import dev.ua.leavepulse.verified.bridge.DiscordBridgeState;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.leavepulse.verified.maintenance.AbstractMaintenanceController;
import dev.ua.leavepulse.verified.team.LuckPermsTeamSyncService;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/** Runs the commands the gateway queues; the platform side supplies MOTD, avatar and chat spoofing. */
public abstract class AbstractGatewayCommandHandler {
    protected final DiscordBridgeState bridgeState;
    private final Platform platform;
    private final LoggerCore logger;
    /**
     * Volatile because the setters and handle() can run on different threads; handle() copies each
     * into a local once, so a null check and the later use see the same object.
     */
    private volatile AbstractMaintenanceController<?, ?> maintenanceController;
    private volatile WhitelistService whitelistService;
    private volatile LuckPermsTeamSyncService teamSyncService;

    protected AbstractGatewayCommandHandler(Platform platform, LoggerCore logger, DiscordBridgeState bridgeState) {
        this.platform = platform;
        this.logger = logger;
        this.bridgeState = bridgeState;
    }

    public CompletableFuture<GatewayCommandResult> handle(String type, Map<String, Object> payload) {
        // A null payload is treated as empty, so the handlers can call get() without null checks.
        // String.valueOf also turns a null type into "null", which falls to the default error
        // "unknown command: null".
        Map<String, Object> values = payload != null ? payload : Map.of();
        switch (String.valueOf(type)) {
            case "motd":
                return handleMotdCommand(values);
            case "avatar":
                return handleAvatarCommand(values);
            case "chat":
                return handleChat(DiscordBridgeChatMessage.from(values));
            case "bridge":
                bridgeState.update(values);
                return CompletableFuture.completedFuture(GatewayCommandResult.ok(Map.of("enabled", bridgeState.isEnabled())));
            case "maintenance":
                return handleMaintenance(values);
            case "whitelist_sync":
                WhitelistService whitelist = whitelistService;
                return whitelist == null ? absent("whitelist")
                        : whitelist.refresh().thenApply(done -> GatewayCommandResult.ok(Map.of("players", whitelist.size())));
            case "team_sync":
                LuckPermsTeamSyncService teamSync = teamSyncService;
                return teamSync == null ? absent("team sync") : teamSync.sync().thenApply(done -> GatewayCommandResult.ok(Map.of()));
            default:
                return CompletableFuture.completedFuture(GatewayCommandResult.error("unknown command: " + type));
        }
    }

    protected abstract CompletableFuture<GatewayCommandResult> handleMotdCommand(Map<String, Object> payload);

    protected abstract CompletableFuture<GatewayCommandResult> handleAvatarCommand(Map<String, Object> payload);

    /** Makes an online linked player say the content; null when none was made to speak. */
    protected abstract GatewayCommandResult trySpoofLinkedPlayer(DiscordBridgeChatMessage chat, String spoofContent);

    public void setMaintenanceController(AbstractMaintenanceController<?, ?> maintenanceController) {
        this.maintenanceController = maintenanceController;
    }

    public void setWhitelistService(WhitelistService whitelistService) {
        this.whitelistService = whitelistService;
    }

    public void setTeamSyncService(LuckPermsTeamSyncService teamSyncService) {
        this.teamSyncService = teamSyncService;
    }

    /**
     * Lets the result be awaited from any thread while the task itself runs where the platform
     * schedules main-thread work. A RuntimeException thrown by the task is put into the future, so
     * the gateway receives a failed result rather than the exception surfacing on the main thread.
     */
    protected <T> CompletableFuture<T> runOnMain(Supplier<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        platform.runOnMain(() -> {
            try {
                future.complete(task.get());
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    protected void logInfo(String message) {
        logger.info(message);
    }

    protected void logWarn(String message) {
        logger.warn(message);
    }

    private CompletableFuture<GatewayCommandResult> handleChat(DiscordBridgeChatMessage chat) {
        // Blank content is rejected before any main-thread work is scheduled.
        if (chat.content().isBlank()) {
            return CompletableFuture.completedFuture(GatewayCommandResult.error("content is empty"));
        }
        return runOnMain(() -> {
            // A linked player speaking takes priority; only when the subclass returns null is the
            // message broadcast to every online player instead.
            GatewayCommandResult spoofed = trySpoofLinkedPlayer(chat, chat.content());
            if (spoofed != null) {
                return spoofed;
            }
            platform.onlinePlayers().forEach(player -> VerifiedMessages.send(player, "leavepulse.bridge.discord_chat",
                    "author", chat.author(), "content", chat.content()));
            return GatewayCommandResult.ok(Map.of("status", "broadcast"));
        });
    }

    private CompletableFuture<GatewayCommandResult> handleMaintenance(Map<String, Object> payload) {
        AbstractMaintenanceController<?, ?> controller = maintenanceController;
        if (controller == null) {
            return absent("maintenance");
        }
        // Only a real Boolean true enables maintenance. For example, "enabled": "true" sent as a
        // string, or a missing key, disables it.
        boolean enable = Boolean.TRUE.equals(payload.get("enabled"));
        // A non-string message is ignored; enable() then keeps the controller's default message,
        // as it also does for null or blank text.
        String message = payload.get("message") instanceof String text ? text : null;
        return runOnMain(() -> {
            if (enable) {
                controller.enable(message);
            } else {
                controller.disable();
            }
            return GatewayCommandResult.ok(Map.of("enabled", enable));
        });
    }

    private static CompletableFuture<GatewayCommandResult> absent(String part) {
        return CompletableFuture.completedFuture(GatewayCommandResult.error(part + " is not available"));
    }
}
