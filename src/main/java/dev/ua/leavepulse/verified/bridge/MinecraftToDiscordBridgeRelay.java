/*
 * Receives platform chat once start subscribes it. Each line must pass the bridge switch, a
 * player-id check and the Discord loop guard, then the echo window. It is then recorded and handed
 * to LeavePulseService as a chat bridge event. close drops the subscription and does nothing if
 * start was never called.
 */
package dev.ua.leavepulse.verified.bridge;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.platform.PlatformListener;

/** Relays player chat to Discord as chat bridge events while the bridge is on. */
public final class MinecraftToDiscordBridgeRelay implements PlatformListener, AutoCloseable {
    private final Platform platform;
    private final LeavePulseService service;
    private final DiscordBridgeState bridgeState;
    private AutoCloseable subscription;

    public MinecraftToDiscordBridgeRelay(Platform platform, LeavePulseService service, DiscordBridgeState bridgeState) {
        this.platform = platform;
        this.service = service;
        this.bridgeState = bridgeState;
    }

    public void start() {
        subscription = platform.subscribe(this);
    }

    @Override
    public void onChat(Audience player, String message) {
        // Lines injected from Discord stop here, so they don't go back out to Discord.
        if (!bridgeState.isEnabled() || player.id() == null || bridgeState.loopGuard().shouldSuppress(player.id(), message)) {
            return;
        }
        String playerId = player.id().toString();
        if (bridgeState.shouldSuppressMcToDiscordEcho(playerId, message)) {
            return;
        }
        // Recording before sending means a repeat within 3 s is suppressed even if this post
        // fails.
        bridgeState.recordMcToDiscord(playerId, message);
        service.sendBridgeEvent("chat", player, message);
    }

    @Override
    public void close() throws Exception {
        if (subscription != null) {
            subscription.close();
        }
    }
}
