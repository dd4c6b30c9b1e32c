/*
 * Connects BungeeCord player events to the shared game-auth flow. Logins and disconnects go to the
 * base class, and chat is blocked for restricted players except allowed commands. Scheduling,
 * activity checks, messages and the timeout kick are supplied for this platform. Message keys are
 * resolved per player, parsed as MiniMessage and converted to BungeeCord components.
 */
package dev.ua.leavepulse.verified.bungee;

import dev.ua.leavepulse.verified.auth.AbstractGameAuthListener;
import dev.ua.leavepulse.verified.auth.GameAuthFlow;
import dev.ua.leavepulse.verified.auth.GameAuthService;
import dev.ua.leavepulse.verified.lang.VerifiedMessages;
import dev.ua.theroer.magicutils.platform.bungee.BungeeComponentSerializer;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public final class BungeeGameAuthListener extends AbstractGameAuthListener<ProxiedPlayer> implements Listener {

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private final ProxyServer proxy;
    private final Plugin plugin;

    public BungeeGameAuthListener(ProxyServer proxy, Plugin plugin, GameAuthService authService) {
        super(authService);
        this.proxy = proxy;
        this.plugin = plugin;
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        // The IP can be null when the connection has no inet address.
        handleJoin(player, player.getUniqueId(), player.getName(), resolveIpAddress(player));
    }

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event) {
        if (event == null || event.getPlayer() == null) {
            return;
        }
        handleQuit(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onChat(ChatEvent event) {
        // Events another listener has already cancelled are left alone.
        if (event == null || event.isCancelled()) {
            return;
        }
        // The chat sender can be a connection that is not a player; those are ignored.
        if (!(event.getSender() instanceof ProxiedPlayer player)) {
            return;
        }
        if (!shouldRestrict(player)) {
            return;
        }
        // Only commands on the allow list pass. Plain chat from a restricted player is always
        // cancelled.
        if (event.isCommand() && GameAuthFlow.isAllowedCommand(event.getMessage())) {
            return;
        }

        event.setCancelled(true);
        sendAuthReminder(player);
    }

    @Override
    public void onAuthTimeout(UUID playerId) {
        // The player may have left before the timeout fired. In that case nothing happens.
        ProxiedPlayer player = proxy.getPlayer(playerId);
        if (player != null) {
            player.disconnect(BungeeComponentSerializer.toBaseComponents(MINI.deserialize(
                    VerifiedMessages.raw(player, GameAuthFlow.timeoutKickKey())
            )));
        }
    }

    @Override
    protected UUID playerId(ProxiedPlayer player) {
        return player != null ? player.getUniqueId() : null;
    }

    @Override
    protected void schedulePlayerTask(ProxiedPlayer player, Runnable task) {
        if (task == null) {
            return;
        }
        // Zero delay still hands the task to the proxy scheduler, so it runs on another thread
        // rather than inside the calling event.
        proxy.getScheduler().schedule(plugin, task, 0L, TimeUnit.MILLISECONDS);
    }

    @Override
    protected boolean isPlayerActive(ProxiedPlayer player) {
        return player != null && player.isConnected();
    }

    @Override
    protected void sendKey(ProxiedPlayer player, String key) {
        if (player != null && key != null) {
            player.sendMessage(BungeeComponentSerializer.toBaseComponents(MINI.deserialize(
                    VerifiedMessages.raw(player, key)
            )));
        }
    }

    /**
     * Returns the textual host address, or null when there is no player, the socket address is not
     * an InetSocketAddress, or the address is unresolved.
     */
    private String resolveIpAddress(ProxiedPlayer player) {
        if (player == null) {
            return null;
        }
        if (player.getSocketAddress() instanceof InetSocketAddress address) {
            return address.getAddress() != null ? address.getAddress().getHostAddress() : null;
        }
        return null;
    }
}
