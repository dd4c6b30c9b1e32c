/*
 * Connects platform join and quit events to GameAuthService. A subclass forwards its events to
 * handleJoin and handleQuit, and it supplies player id lookup, per-player scheduling, a liveness
 * check and message sending. The constructor registers onAuthTimeout as the service's timeout
 * handler, so the most recently built listener receives the timeouts.
 */
package dev.ua.leavepulse.verified.auth;

import java.util.UUID;

/** Platform-neutral half of game auth: starts sessions at join, ends them at quit, reminds restricted players. */
public abstract class AbstractGameAuthListener<P> {
    private final GameAuthService authService;

    protected AbstractGameAuthListener(GameAuthService authService) {
        this.authService = authService;
        authService.setTimeoutHandler(this::onAuthTimeout);
    }

    public abstract void onAuthTimeout(UUID playerId);

    protected void handleJoin(P player, UUID playerId, String name, String ip) {
        // The restriction check runs after the gateway answers, because an authenticated status
        // has already ended the session. The reminder goes through schedulePlayerTask and rechecks
        // isPlayerActive, since the player may have left meanwhile.
        authService.beginSession(playerId, name, ip).thenAccept(status -> {
            if (authService.isRestricted(playerId)) {
                schedulePlayerTask(player, () -> {
                    if (isPlayerActive(player)) {
                        sendAuthReminder(player);
                    }
                });
            }
        });
    }

    protected void handleQuit(UUID playerId) {
        authService.endSession(playerId);
    }

    protected boolean shouldRestrict(P player) {
        return authService.isRestricted(playerId(player));
    }

    protected void sendAuthReminder(P player) {
        sendKey(player, authService.reminderKey(playerId(player)));
    }

    protected abstract UUID playerId(P player);

    protected abstract void schedulePlayerTask(P player, Runnable task);

    protected abstract boolean isPlayerActive(P player);

    protected abstract void sendKey(P player, String key);
}
