/*
 * Connects the shared whitelist logic to BungeeCord events. The login event triggers the join kick
 * check, and plain chat is cancelled when the base class restricts the sender. Reconciliation of
 * everyone already online runs as a task on the proxy scheduler. The overrides give the base class
 * player IDs and names, kicks and restriction notices in BungeeCord form, and decide which scope
 * types this proxy enforces.
 */
package dev.ua.leavepulse.verified.bungee;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.whitelist.AbstractWhitelistListener;
import dev.ua.leavepulse.verified.whitelist.WhitelistAccessState;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public final class BungeeWhitelistListener extends AbstractWhitelistListener<ProxiedPlayer> implements Listener {
    private final ProxyServer proxy;
    private final Plugin plugin;

    public BungeeWhitelistListener(ProxyServer proxy,
                                   Plugin plugin,
                                   WhitelistService whitelistService,
                                   VerifiedConfig config) {
        super(whitelistService, config);
        this.proxy = proxy;
        this.plugin = plugin;
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        if (event == null || event.getPlayer() == null) {
            return;
        }
        handleJoinKick(event.getPlayer());
    }

    @EventHandler
    public void onChat(ChatEvent event) {
        // Commands and already cancelled chat pass untouched, so the restriction applies only to
        // plain chat messages.
        if (event == null || event.isCancelled() || event.isCommand()) {
            return;
        }
        if (!(event.getSender() instanceof ProxiedPlayer player)) {
            return;
        }
        // A true result from the base class is the only thing that cancels the message here.
        if (handleChatRestriction(player)) {
            event.setCancelled(true);
        }
    }

    public void reconcileOnlinePlayers() {
        if (proxy == null || plugin == null) {
            return;
        }
        // A zero-delay task moves reconciliation off the calling thread onto the proxy scheduler;
        // nothing runs when the proxy or plugin is null.
        proxy.getScheduler().schedule(plugin, this::reconcileOnlinePlayersNow, 0L, TimeUnit.MILLISECONDS);
    }

    private void reconcileOnlinePlayersNow() {
        if (proxy == null) {
            return;
        }
        // Passes the proxy's player collection straight to the base class reconciliation.
        reconcileOnlinePlayers(proxy.getPlayers());
    }

    @Override
    protected boolean isScopeEnforced(String scopeType) {
        // Scope types starting with "network" are not enforced here, while null and any other
        // value are; the prefix check is case-sensitive, so "server" is enforced and "Network" is
        // too.
        return scopeType == null || !scopeType.startsWith("network");
    }

    @Override
    protected UUID playerId(ProxiedPlayer player) {
        return player != null ? player.getUniqueId() : null;
    }

    @Override
    protected String playerName(ProxiedPlayer player) {
        return player != null ? player.getName() : null;
    }

    @Override
    protected void disconnect(ProxiedPlayer player, WhitelistAccessState accessState) {
        if (player != null) {
            // The kick text is built from the access state and parsed as legacy text, so its color
            // codes are applied.
            player.disconnect(TextComponent.fromLegacyText(kickMessage(accessState)));
        }
    }

    @Override
    protected void notifyRestricted(ProxiedPlayer player, WhitelistAccessState accessState) {
        if (player != null) {
            // Restricted players get the notice as a chat message rather than being disconnected.
            player.sendMessage(TextComponent.fromLegacyText(restrictMessage(accessState)));
        }
    }
}
