/*
 * Tracks total online time across players. It pairs each join with the following quit and adds the
 * in-progress time of sessions still open when extras are reported. Open sessions live in a
 * concurrent map, and finished time is summed in an atomic counter.
 */
package dev.ua.leavepulse.verified.metrics;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Sums the time players spend online, counting the sessions still open. */
public final class PlaytimeTracker {
    private final Map<UUID, Long> joinedAt = new ConcurrentHashMap<>();
    private final AtomicLong closedMillis = new AtomicLong();

    public void onJoin(UUID playerId) {
        if (playerId != null) {
            // A second join without a quit overwrites the start time, so the earlier part of that
            // session is not counted.
            joinedAt.put(playerId, System.currentTimeMillis());
        }
    }

    public void onQuit(UUID playerId) {
        // A quit with no recorded join, or a null id, adds nothing.
        Long joined = playerId != null ? joinedAt.remove(playerId) : null;
        if (joined != null) {
            closedMillis.addAndGet(System.currentTimeMillis() - joined);
        }
    }

    public void appendExtras(Map<String, Object> extras) {
        long now = System.currentTimeMillis();
        long open = joinedAt.values().stream().mapToLong(joined -> now - joined).sum();
        extras.put("playtime_online_players", joinedAt.size());
        // Closed and open milliseconds are added before dividing, and integer division drops the
        // remainder: 2500 ms closed plus 1700 ms open gives 4 seconds.
        extras.put("playtime_total_seconds", (closedMillis.get() + open) / 1000);
    }
}
