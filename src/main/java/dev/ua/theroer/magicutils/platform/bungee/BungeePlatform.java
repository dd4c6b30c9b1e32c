/*
 * Connects the shared runtime to a BungeeCord proxy. The constructor registers this object as a
 * proxy listener. Each login, disconnect or uncancelled non-command chat is then wrapped in an
 * Audience and handed to every subscribed PlatformListener. Subscribers sit in a copy-on-write
 * list, so they can subscribe or close their handle while events are delivered on another thread.
 */
package dev.ua.theroer.magicutils.platform.bungee;

import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.platform.PlatformListener;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

/** Joins the runtime to a BungeeCord proxy and feeds its player events to subscribers. */
public final class BungeePlatform implements Platform, Listener {
    private final Plugin plugin;
    private final Executor asyncExecutor;
    /**
     * Iteration in fire works over a snapshot of this list, so a listener that unsubscribes during
     * delivery does not disturb the loop.
     */
    private final List<PlatformListener> listeners = new CopyOnWriteArrayList<>();

    public BungeePlatform(Plugin plugin, Executor asyncExecutor) {
        this.plugin = plugin;
        this.asyncExecutor = asyncExecutor;
        // Registration happens before anyone can subscribe, so events that arrive before the first
        // subscribe reach no listener.
        plugin.getProxy().getPluginManager().registerListener(plugin, this);
    }

    @Override
    public void runOnMain(Runnable task) {
        // The proxy scheduler runs the task on its own threads with zero delay, so it runs soon
        // but not on the caller's thread.
        plugin.getProxy().getScheduler().schedule(plugin, task, 0L, TimeUnit.MILLISECONDS);
    }

    @Override
    public Executor asyncExecutor() {
        return asyncExecutor;
    }

    @Override
    public Audience audience(Object playerOrSender) {
        // Anything that is not a CommandSender, null included, gives null.
        return playerOrSender instanceof CommandSender sender ? new BungeeAudience(sender) : null;
    }

    @Override
    public Collection<Audience> onlinePlayers() {
        // Every ProxiedPlayer is a CommandSender, so this map never yields null; Stream.toList
        // returns an unmodifiable list.
        return plugin.getProxy().getPlayers().stream().map(this::audience).toList();
    }

    @Override
    public AutoCloseable subscribe(PlatformListener listener) {
        listeners.add(listener);
        // remove drops one occurrence, so a listener subscribed twice needs both handles closed.
        return () -> listeners.remove(listener);
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        fire(event.getPlayer(), listener -> listener.onJoin(audience(event.getPlayer())));
    }

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event) {
        fire(event.getPlayer(), listener -> listener.onQuit(audience(event.getPlayer())));
    }

    /** Runs last, so chat that another listener cancelled is not handed on. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(ChatEvent event) {
        if (!event.isCancelled() && !event.isCommand() && event.getSender() instanceof ProxiedPlayer player) {
            fire(player, listener -> listener.onChat(audience(player), event.getMessage()));
        }
    }

    private void fire(ProxiedPlayer player, Consumer<PlatformListener> call) {
        if (player != null) {
            // A null player drops the event for every listener.
            listeners.forEach(call);
        }
    }
}
