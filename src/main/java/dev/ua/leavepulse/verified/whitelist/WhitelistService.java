/*
 * Keeps a local copy of the gateway's whitelist, refreshed on a fixed delay and on demand. start()
 * schedules refresh() immediately and then every configured interval. refresh() fetches the list,
 * lower-cases the entries and swaps the state only when it differs, notifying the listener after
 * each swap. access() decides from the current state whether a player by id or name may stay, and
 * reports the whitelist's mode and scope alongside.
 */
package dev.ua.leavepulse.verified.whitelist;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.ManagedScheduler;
import dev.ua.theroer.magicutils.platform.TaskSchedulers;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** The gateway's whitelist, fetched on start and on every refresh. */
public final class WhitelistService implements AutoCloseable {
    private final LoggerCore logger;
    private final VerifiedConfig config;
    private final Supplier<MagicHttpClient> client;
    private final ManagedScheduler scheduler = TaskSchedulers.newManagedScheduler("leavepulse-whitelist");
    /**
     * Before the first successful fetch the whitelist is disabled, so access() allows everyone.
     */
    private volatile State state = new State(false, "kick", null, List.of());
    private volatile Runnable stateChangeListener = () -> { };
    private ScheduledFuture<?> refreshTask;

    public WhitelistService(LoggerCore logger, VerifiedConfig config, Supplier<MagicHttpClient> client) {
        this.logger = logger;
        this.config = config;
        this.client = client;
    }

    public void setStateChangeListener(Runnable listener) {
        stateChangeListener = listener;
    }

    public synchronized void start() {
        // An interval below 1, such as 0 or a negative value, is raised to 1 second.
        long interval = Math.max(1, config.getWhitelist().getRefreshIntervalSeconds());
        // The fixed delay counts from when this lambda returns, which is once refresh() has handed
        // back its future. A failure is logged and swallowed, so a failed fetch does not stop
        // later runs.
        refreshTask = scheduler.executor().scheduleWithFixedDelay(() -> refresh().exceptionally(e -> {
            logger.warn("Whitelist refresh failed: " + e.getMessage());
            return null;
        }), 0, interval, TimeUnit.SECONDS);
    }

    public synchronized void restart() {
        if (refreshTask != null) {
            // cancel(false) lets a run already in progress finish rather than interrupting it.
            refreshTask.cancel(false);
        }
        start();
    }

    public CompletableFuture<Void> refresh() {
        MagicHttpClient http = client.get();
        // With no HTTP client the refresh completes at once and the previous state stays.
        if (http == null) {
            return CompletableFuture.completedFuture(null);
        }
        return http.getJsonAsync("/whitelist", State.class).thenAccept(response -> {
            State fetched = new State(response.enabled(), response.mode(), response.scopeType(), response.players() == null
                    ? List.of() : response.players().stream().map(entry -> entry.toLowerCase(Locale.ROOT)).toList());
            // Record equality compares every field, including the player lists element by element,
            // so an identical fetch neither replaces the state nor calls the listener.
            if (!fetched.equals(state)) {
                state = fetched;
                stateChangeListener.run();
            }
        });
    }

    public WhitelistAccessState access(UUID playerId, String name) {
        State current = state;
        // The name is lower-cased to match the stored entries; the id matches an entry holding the
        // UUID's string form.
        boolean allowed = !current.enabled()
                || (name != null && current.players().contains(name.toLowerCase(Locale.ROOT)))
                || (playerId != null && current.players().contains(playerId.toString()));
        return new WhitelistAccessState(allowed, current.mode(), current.scopeType());
    }

    public boolean isEnabled() {
        return state.enabled();
    }

    public int size() {
        return state.players().size();
    }

    @Override
    public void close() {
        scheduler.close();
    }

    /** The fetched whitelist, entries lower-cased. */
    private record State(boolean enabled, String mode, String scopeType, List<String> players) {
    }
}
