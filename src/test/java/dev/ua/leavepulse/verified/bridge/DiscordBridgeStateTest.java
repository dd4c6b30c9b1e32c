package dev.ua.leavepulse.verified.bridge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class DiscordBridgeStateTest {
    private final AtomicLong now = new AtomicLong(1_000_000);
    private final DiscordBridgeState state = new DiscordBridgeState(now::get);

    @Test
    void blocksWordsInAnyCaseOnlyWhileTheBridgeIsOn() {
        state.update(Map.of("enabled", false, "blocked_words", List.of("Spam")));
        assertFalse(state.shouldBlockMinecraftChat("buy SPAM now"));
        state.update(Map.of("enabled", true, "blocked_words", List.of("Spam")));
        assertTrue(state.shouldBlockMinecraftChat("buy SPAM now"));
        assertFalse(state.shouldBlockMinecraftChat("hello"));
    }

    @Test
    void echoWindowHoldsTheSamePlayersSameMessageForThreeSeconds() {
        assertFalse(state.shouldSuppressMcToDiscordEcho("p", "hi"));
        state.recordMcToDiscord("p", "hi");
        assertTrue(state.shouldSuppressMcToDiscordEcho("p", "hi"));
        assertFalse(state.shouldSuppressMcToDiscordEcho("p", "other"));
        assertFalse(state.shouldSuppressMcToDiscordEcho("q", "hi"));
        now.addAndGet(3_000);
        assertFalse(state.shouldSuppressMcToDiscordEcho("p", "hi"));
    }

    @Test
    void loopGuardIsNotConsumedAndLastsFiveSeconds() {
        UUID player = UUID.randomUUID();
        state.loopGuard().markInjected(player, "from discord");
        assertTrue(state.loopGuard().shouldSuppress(player, "from discord"));
        now.addAndGet(4_999);
        assertTrue(state.loopGuard().shouldSuppress(player, "from discord"));
        now.addAndGet(1);
        assertFalse(state.loopGuard().shouldSuppress(player, "from discord"));
    }
}
