/*
 * Keeps at most one pending session per player UUID, holding the last gateway status and a timeout
 * task. A player counts as restricted exactly while a session is present. beginSession opens a
 * session and asks the gateway about the player. login, register and changePin end the session on
 * success and return a message key for the caller to show. A timeout removes a session that is
 * still pending and calls the timeout handler, while endSession cancels the timeout so a session
 * ended in time never reaches it.
 */
package dev.ua.leavepulse.verified.auth;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** PIN sessions of players: restricted from join until they register or log in, or time out. */
public final class GameAuthService {
    private final LoggerCore logger;
    private final MagicHttpClient client;
    private final VerifiedConfig config;
    private final ScheduledExecutorService scheduler;
    /**
     * Concurrent because timeout tasks and future callbacks touch it alongside the callers.
     */
    private final Map<UUID, Session> pending = new ConcurrentHashMap<>();
    /**
     * No-op default, so a timeout that fires before any listener registers just lifts the
     * restriction.
     */
    private volatile Consumer<UUID> timeoutHandler = playerId -> { };

    public GameAuthService(LoggerCore logger, MagicHttpClient client, VerifiedConfig config, ScheduledExecutorService scheduler) {
        this.logger = logger;
        this.client = client;
        this.config = config;
        this.scheduler = scheduler;
    }

    public void setTimeoutHandler(Consumer<UUID> handler) {
        timeoutHandler = handler;
    }

    /** Restricts the player until the gateway answers "authenticated" or a login succeeds. */
    public CompletableFuture<String> beginSession(UUID playerId, String name, String ip) {
        // Ending any previous session first cancels its timeout, so a rejoin gets a fresh one.
        endSession(playerId);
        // remove returning non-null means the session was still pending, so the handler fires only
        // for players who never finished.
        ScheduledFuture<?> timeout = scheduler.schedule(() -> {
            if (pending.remove(playerId) != null) {
                timeoutHandler.accept(playerId);
            }
        }, config.getGameAuth().getTimeoutSeconds(), TimeUnit.SECONDS);
        pending.put(playerId, new Session("login", timeout));
        return client.postJsonAsync("/auth/session", new SessionRequest(playerId.toString(), name, ip), StatusResponse.class)
                .thenApply(StatusResponse::status)
                .exceptionally(e -> {
                    logger.warn("Game auth session request failed: " + e.getMessage());
                    return "login";
                })
                .thenApply(status -> {
                    if ("authenticated".equals(status)) {
                        endSession(playerId);
                    } else {
                        // computeIfPresent keeps the original timeout and never recreates a
                        // session that a login or timeout removed in the meantime; a status of
                        // register switches later reminders to the register text.
                        pending.computeIfPresent(playerId, (id, session) -> new Session(status, session.timeout()));
                    }
                    return status;
                });
    }

    public CompletableFuture<String> login(UUID playerId, String pin) {
        return finish(playerId, "/auth/login", Map.of("uuid", playerId.toString(), "pin", pin), "login");
    }

    public CompletableFuture<String> register(UUID playerId, String name, String pin) {
        return finish(playerId, "/auth/register", Map.of("uuid", playerId.toString(), "name", name, "pin", pin), "register");
    }

    public CompletableFuture<String> changePin(UUID playerId, String oldPin, String newPin) {
        return finish(playerId, "/auth/change-pin", Map.of("uuid", playerId.toString(), "old_pin", oldPin, "new_pin", newPin), "changepin");
    }

    public boolean isRestricted(UUID playerId) {
        // A null id is never restricted.
        return playerId != null && pending.containsKey(playerId);
    }

    public String reminderKey(UUID playerId) {
        Session session = pending.get(playerId);
        // Only status register picks the register reminder; any other status, or no session at
        // all, gives the login reminder.
        return session != null && "register".equals(session.status())
                ? "leavepulse.auth.reminder_register" : "leavepulse.auth.reminder_login";
    }

    public void endSession(UUID playerId) {
        Session session = pending.remove(playerId);
        if (session != null) {
            session.timeout().cancel(false);
        }
    }

    public int pendingCount() {
        return pending.size();
    }

    public void shutdown() {
        // Each endSession cancels a timeout, and ConcurrentHashMap allows removing entries while
        // iterating its key set.
        pending.keySet().forEach(this::endSession);
    }

    private CompletableFuture<String> finish(UUID playerId, String path, Object request, String action) {
        return client.postJsonAsync(path, request, SuccessResponse.class)
                .thenApply(response -> {
                    if (response.success()) {
                        endSession(playerId);
                    }
                    // The key is built from the action, e.g. a failing changepin gives
                    // leavepulse.auth.changepin_failed. A failed request, or a null body that
                    // throws inside this stage, yields leavepulse.auth.error.
                    return "leavepulse.auth." + action + (response.success() ? "_success" : "_failed");
                })
                .exceptionally(e -> "leavepulse.auth.error");
    }

    private record Session(String status, ScheduledFuture<?> timeout) {
    }

    private record SessionRequest(String uuid, String name, String ip) {
    }

    private record StatusResponse(String status) {
    }

    private record SuccessResponse(boolean success) {
    }
}
