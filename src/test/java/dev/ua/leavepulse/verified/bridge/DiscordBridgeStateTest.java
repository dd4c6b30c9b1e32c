/*
 * Checks the expiry of the echo window and the loop guard against a clock the test controls.
 */
package dev.ua.leavepulse.verified.bridge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class DiscordBridgeStateTest {
    @Test
    void echoWindowLastsThreeSecondsAndLoopGuardFive() {
        AtomicLong now = new AtomicLong();
        // Time comes from the AtomicLong, which starts at 0, so the set calls below move the clock
        // in milliseconds.
        DiscordBridgeState state = new DiscordBridgeState(now::get);
        UUID player = UUID.randomUUID();
        state.recordMcToDiscord("p", "hi");
        state.loopGuard().markInjected(player, "hi");
        now.set(2_999);
        assertTrue(state.shouldSuppressMcToDiscordEcho("p", "hi"));
        // At exactly 3000 the echo window has closed, so its end is exclusive, while the loop
        // guard still suppresses.
        now.set(3_000);
        assertFalse(state.shouldSuppressMcToDiscordEcho("p", "hi"));
        assertTrue(state.loopGuard().shouldSuppress(player, "hi"));
        now.set(5_000);
        // At 5000 the loop guard lapses as well.
        assertFalse(state.loopGuard().shouldSuppress(player, "hi"));
    }
}
