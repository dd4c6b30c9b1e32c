/*
 * Adapts the generic maintenance controller to BungeeCord. It supplies the default kick text,
 * renders messages as BaseComponent arrays, lists online players and disconnects them.
 */
package dev.ua.leavepulse.verified.bungee;

import dev.ua.leavepulse.verified.maintenance.AbstractMaintenanceController;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.platform.bungee.BungeeComponentSerializer;

import java.util.ArrayList;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public final class BungeeMaintenanceController extends AbstractMaintenanceController<ProxiedPlayer, BaseComponent[]> {
    private final ProxyServer proxy;

    public BungeeMaintenanceController(Platform platform, ProxyServer proxy) {
        super(platform, BungeeComponentSerializer.toBaseComponents(Component.text("Server is under maintenance.")));
        this.proxy = Objects.requireNonNull(proxy, "proxy");
    }

    /**
     * Gives the kick message while maintenance is on and null while it is off, so a caller can use
     * null to mean "no maintenance description".
     */
    BaseComponent[] currentPingDescription() {
        return isEnabled() ? currentKickMessage() : null;
    }

    @Override
    protected BaseComponent[] renderMessage(String message) {
        // Component.text keeps the message as literal text, so formatting codes in it are not
        // interpreted.
        return BungeeComponentSerializer.toBaseComponents(Component.text(message));
    }

    @Override
    protected Iterable<ProxiedPlayer> onlinePlayers() {
        // Copies the players into a new list, so the loop walks a snapshot instead of the proxy's
        // live collection while players are disconnected.
        return new ArrayList<>(proxy.getPlayers());
    }

    @Override
    protected void disconnect(ProxiedPlayer player, BaseComponent[] message) {
        // A null player is skipped rather than treated as an error.
        if (player != null) {
            player.disconnect(message);
        }
    }
}
