/*
 * Holds the bridge switch and word filter pushed by update, plus two time windows measured on a
 * millisecond clock. lastRelayed lets MinecraftToDiscordBridgeRelay skip an immediate repeat of
 * the same player's line. LoopGuard keeps chat that came in from Discord from being sent back out.
 */
package dev.ua.leavepulse.verified.bridge;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/** Settings of the Discord chat bridge and the windows that keep messages from going round twice. */
public final class DiscordBridgeState {
    private static final long ECHO_WINDOW_MS = 3_000;
    private static final long INJECTED_WINDOW_MS = 5_000;

    private final LongSupplier clock;
    private final Map<String, Sent> lastRelayed = new ConcurrentHashMap<>();
    private final LoopGuard loopGuard = new LoopGuard();
    private volatile boolean enabled;
    private volatile List<String> blockedWords = List.of();
    private volatile String blockMessage = "";

    public DiscordBridgeState() {
        this(System::currentTimeMillis);
    }

    /**
     * Lets a caller supply the clock used for both windows.
     */
    DiscordBridgeState(LongSupplier clock) {
        this.clock = clock;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void update(Map<String, Object> payload) {
        // Only a real Boolean true enables the bridge; a missing key or the string "true" turns it
        // off.
        enabled = Boolean.TRUE.equals(payload.get("enabled"));
        // Words are lowercased and blank entries dropped, so a blank entry can't match every
        // message.
        blockedWords = payload.get("blocked_words") instanceof List<?> words
                ? words.stream().map(word -> String.valueOf(word).toLowerCase(Locale.ROOT)).filter(word -> !word.isBlank()).toList()
                : List.of();
        blockMessage = payload.get("block_message") instanceof String text ? text : "";
    }

    public boolean shouldBlockMinecraftChat(String message) {
        String lower = message.toLowerCase(Locale.ROOT);
        // Case-insensitive substring match, e.g. the blocked word spam blocks "SPAMMER"; nothing
        // is blocked while the bridge is off.
        return enabled && blockedWords.stream().anyMatch(lower::contains);
    }

    public String minecraftChatFilterBlockMessage() {
        return blockMessage;
    }

    /** True when the same player's same message was relayed less than 3 seconds ago; records nothing. */
    public boolean shouldSuppressMcToDiscordEcho(String playerId, String message) {
        Sent last = lastRelayed.get(playerId);
        // Needs exact text: a line recorded at 10 000 ms is suppressed at 12 999 but not at 13
        // 000.
        return last != null && last.message().equals(message) && clock.getAsLong() - last.atMillis() < ECHO_WINDOW_MS;
    }

    public void recordMcToDiscord(String playerId, String message) {
        // Keeps one entry per player, overwriting the previous line.
        lastRelayed.put(playerId, new Sent(message, clock.getAsLong()));
    }

    public LoopGuard loopGuard() {
        return loopGuard;
    }

    private record Sent(String message, long atMillis) {
    }

    /** Remembers chat injected from Discord for 5 seconds; a query doesn't consume it. */
    public final class LoopGuard {
        private final Map<String, Long> injected = new ConcurrentHashMap<>();

        public void markInjected(UUID playerId, String message) {
            long now = clock.getAsLong();
            // Each mark prunes entries that are 5 s old or older; lookups never prune.
            injected.values().removeIf(at -> now - at >= INJECTED_WINDOW_MS);
            // The key joins the id and the text with a newline.
            injected.put(playerId + "\n" + message, now);
        }

        public boolean shouldSuppress(UUID playerId, String message) {
            Long at = injected.get(playerId + "\n" + message);
            return at != null && clock.getAsLong() - at < INJECTED_WINDOW_MS;
        }
    }
}
