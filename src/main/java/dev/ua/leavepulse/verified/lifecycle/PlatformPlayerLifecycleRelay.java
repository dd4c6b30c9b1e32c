/*
 * Passes platform join and quit events to the playtime tracker and, while the Discord bridge is
 * enabled, on to the gateway as "join" and "quit" events. start() subscribes this listener and
 * close() ends the subscription. Playtime is recorded for every event, while the bridge check
 * happens per event, so toggling the bridge takes effect at the next join or quit.
 */
package dev.ua.leavepulse.verified.lifecycle;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.leavepulse.verified.bridge.DiscordBridgeState;
import dev.ua.leavepulse.verified.metrics.PlaytimeTracker;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.platform.PlatformListener;

/** Feeds joins and quits to the playtime tracker and, while the bridge is on, to the gateway. */
public final class PlatformPlayerLifecycleRelay implements PlatformListener, AutoCloseable {
    private final Platform platform;
    private final LeavePulseService service;
    private final PlaytimeTracker playtime;
    private final DiscordBridgeState bridgeState;
    /**
     * Null until start() runs; close() checks for that, so closing a relay that never started does
     * nothing.
     */
    private AutoCloseable subscription;

    public PlatformPlayerLifecycleRelay(Platform platform, LeavePulseService service, PlaytimeTracker playtime,
                                        DiscordBridgeState bridgeState) {
        this.platform = platform;
        this.service = service;
        this.playtime = playtime;
        this.bridgeState = bridgeState;
    }

    public void start() {
        subscription = platform.subscribe(this);
    }

    @Override
    public void onJoin(Audience player) {
        // Playtime is updated before the bridge check, so sessions are counted even while the
        // bridge is off.
        playtime.onJoin(player.id());
        relay("join", player);
    }

    @Override
    public void onQuit(Audience player) {
        playtime.onQuit(player.id());
        relay("quit", player);
    }

    private void relay(String type, Audience player) {
        if (bridgeState.isEnabled()) {
            service.sendBridgeEvent(type, player, null);
        }
    }

    @Override
    public void close() throws Exception {
        if (subscription != null) {
            subscription.close();
        }
    }
}
