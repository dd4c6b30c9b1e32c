// Stand-in for the BungeeCord proxy server: players, backends, config, scheduler and the real plugin manager.
package dev.ua.leavepulse.standin;

import java.io.*;
import java.lang.reflect.Array;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BiFunction;
import java.util.logging.*;
import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.*;
import net.md_5.bungee.api.config.*;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.event.*;
import net.md_5.bungee.api.plugin.*;
import net.md_5.bungee.api.scheduler.*;

/** The proxy that plugins reach through ProxyServer.getInstance(); every player is on the first backend added. */
final class Bungee extends ProxyServer {
    private final Logger logger = Logger.getAnonymousLogger();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(8);
    private final Map<String, ProxiedPlayer> players = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Backend> backends = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    private final ListenerInfo listener = new ListenerInfo(new InetSocketAddress("127.0.0.1", 25577),
            "&aStand-in proxy", 100, 60, List.of(), false, Map.of(), "GLOBAL_PING", false, false, 25577, false);
    private final File pluginsFolder;
    private final PluginManager plugins;
    private volatile String first;
    private final ProxyConfig config = fake(ProxyConfig.class, "config", (m, a) -> switch (m) {
        case "getListeners" -> List.of(listener);
        case "getServers" -> getServers();
        case "getPlayerLimit" -> -1;
        default -> null;
    });
    private final CommandSender console = fake(CommandSender.class, "CONSOLE", (m, a) -> switch (m) {
        case "getName" -> "CONSOLE";
        case "hasPermission" -> true;
        case "sendMessage" -> print(plain(a));
        default -> null;
    });
    /**
     * Only schedule is implemented. runAsync, cancel and the other TaskScheduler methods return
     * null and do nothing, so a task passed to runAsync never runs. The real BungeeCord scheduler
     * runs such a task on a pool thread.
     */
    private final TaskScheduler scheduler = fake(TaskScheduler.class, "scheduler", (m, a) -> m.equals("schedule")
            ? schedule((Runnable) a[1], (long) a[2], a.length > 4 ? (long) a[3] : 0, (TimeUnit) a[a.length - 1]) : null);

    /** What a backend answers to pings; a null version means it is down. */
    private record Backend(ServerInfo info, String version, String motd) {
        void ping(Callback<ServerPing> callback) {
            callback.done(version == null ? null : new ServerPing(new ServerPing.Protocol(version, 767),
                    new ServerPing.Players(100, info.getPlayers().size(), null), legacy(motd), null),
                    version == null ? new IOException("connection refused") : null);
        }
    }

    Bungee(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        plugins = new PluginManager(this);
    }

    void console(String[] a, String line) {
        ProxiedPlayer p = a.length > 1 ? players.get(a[1]) : null;
        switch (p == null && a[0].matches("quit|chat|perm") ? "?" : a[0]) {
            case "?" -> print("unknown player " + a[1]);
            case "join" -> join(a[1], a.length > 2 ? a[2] : "127.0.0.1");
            case "quit" -> leave(p, null);
            case "chat" -> p.chat(a[2]);
            case "perm" -> {
                p.setPermission(a[2], true);
                print("granted " + a[2] + " to " + p.getName());
            }
            case "backend" -> backend(a[1], a[2]);
            case "ping" -> ping();
            case "players" -> print("players: " + String.join(", ", players.keySet()));
            default -> print(plugins.dispatchCommand(console, line) ? null : "unknown command");
        }
    }

    private void join(String name, String ip) {
        ProxiedPlayer p = player(name, ip);
        players.put(name, p);
        CompletableFuture<Object> done = new CompletableFuture<>();
        // Unlike the real proxy, no backend connection is made. Login only fires PostLoginEvent,
        // naming the first backend added as the target, and waits for the event's completion
        // callback.
        plugins.callEvent(new PostLoginEvent(p, first == null ? null : getServerInfo(first), (e, t) -> done.complete(e)));
        done.orTimeout(10, TimeUnit.SECONDS).join();
        print(p.isConnected() ? "joined " + name : null);
    }

    // backend NAME VERSION [MOTD], or backend NAME down.
    @SuppressWarnings("unchecked")
    private void backend(String name, String rest) {
        ServerInfo info = backends.containsKey(name) ? backends.get(name).info() : fake(ServerInfo.class, name, (m, a) -> switch (m) {
            case "getName" -> name;
            // Every online player is counted on the first backend, whereas in the real proxy
            // ServerInfo.getPlayers lists only the players connected to that server.
            case "getPlayers" -> name.equalsIgnoreCase(first) ? getPlayers() : List.of();
            case "ping" -> CompletableFuture.runAsync(() -> backends.get(name).ping((Callback<ServerPing>) a[0]));
            default -> null;
        });
        String[] words = rest.split(" ", 2);
        String version = rest.equals("down") ? null : words[0];
        backends.put(name, new Backend(info, version, words.length < 2 || words[1].isBlank() ? "A Minecraft Server" : words[1]));
        first = first == null ? name : first;
        print("backend " + name + (version == null ? " down" : " up " + version));
    }

    private void ping() {
        CompletableFuture<ProxyPingEvent> done = new CompletableFuture<>();
        plugins.callEvent(new ProxyPingEvent(null, new ServerPing(new ServerPing.Protocol("BungeeCord 1.21", 767),
                new ServerPing.Players(listener.getMaxPlayers(), players.size(), null), legacy(listener.getMotd()), null), (e, t) -> done.complete(e)));
        ServerPing r = done.orTimeout(10, TimeUnit.SECONDS).join().getResponse();
        print("ping: " + plain(r.getDescriptionComponent()) + " | players " + r.getPlayers().getOnline() + "/"
                + r.getPlayers().getMax() + " | favicon " + (r.getFaviconObject() == null ? "no" : "yes"));
    }

    private ProxiedPlayer player(String name, String ip) {
        Set<String> perms = ConcurrentHashMap.newKeySet();
        ProxiedPlayer[] self = {null};
        return self[0] = fake(ProxiedPlayer.class, name, (m, a) -> switch (m) {
            case "getName" -> name;
            // UUIDs are derived from the name, as on an offline-mode BungeeCord; an online-mode
            // proxy uses the account's own UUID.
            case "getUniqueId" -> UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            case "getSocketAddress" -> new InetSocketAddress(ip, 50000);
            // Only permissions granted through setPermission count; none come from permission
            // groups in a proxy config, as they would on the real proxy.
            case "hasPermission" -> perms.contains(a[0]);
            case "setPermission" -> (boolean) a[1] ? perms.add((String) a[0]) : perms.remove(a[0]);
            case "isConnected" -> players.get(name) == self[0];
            case "sendMessage" -> print("[" + name + "] " + plain(a));
            case "disconnect" -> leave(self[0], plain(a));
            case "chat" -> chat(self[0], (String) a[0]);
            default -> null;
        });
    }

    // A non-null reason is a kick, which is printed.
    private Object leave(ProxiedPlayer p, String kick) {
        if (players.remove(p.getName(), p)) {
            print(kick == null ? null : "[kick " + p.getName() + "] " + kick);
            plugins.callEvent(new PlayerDisconnectEvent(p));
        }
        return null;
    }

    private Object chat(ProxiedPlayer p, String text) {
        ChatEvent e = plugins.callEvent(new ChatEvent(p, null, text));
        // Plain chat is only printed, and commands that no plugin handles print unknown command.
        // The real proxy forwards both to the player's backend server.
        return e.isCancelled() ? null : print(!e.isCommand() ? "<" + p.getName() + "> " + e.getMessage()
                : plugins.dispatchCommand(p, e.getMessage().substring(1)) ? null : "unknown command");
    }

    // A failing run is logged, and a repeating task goes on.
    private ScheduledTask schedule(Runnable task, long delay, long period, TimeUnit unit) {
        Runnable body = () -> {
            try {
                task.run();
            } catch (Throwable e) {
                logger.log(Level.WARNING, "Task failed", e);
            }
        };
        Future<?> run = period > 0 ? pool.scheduleAtFixedRate(body, delay, period, unit) : pool.schedule(body, delay, unit);
        return fake(ScheduledTask.class, "task", (m, a) -> m.equals("cancel") ? run.cancel(false) : null);
    }

    @Override
    public void stop() {
        // Shutting down here only disables plugins and stops the pool; unlike the real proxy,
        // players are not disconnected and no disconnect events fire.
        for (Plugin plugin : plugins.getPlugins()) {
            plugin.onDisable();
        }
        pool.shutdownNow();
    }

    private static Object print(String line) {
        Optional.ofNullable(line).ifPresent(StandIn::print);
        return null;
    }

    private static BaseComponent legacy(String text) {
        return TextComponent.fromLegacy(ChatColor.translateAlternateColorCodes('&', text));
    }

    // The last argument is a legacy string, a component or a component array.
    private static String plain(Object... a) {
        Object o = a[a.length - 1];
        return ChatColor.stripColor(o instanceof BaseComponent c ? c.toPlainText()
                : o instanceof BaseComponent[] cs ? BaseComponent.toPlainText(cs) : String.valueOf(o));
    }

    /** A proxy of {@code type} answered by method name; a null answer falls back to identity or a default. */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, String name, BiFunction<String, Object[], Object> calls) {
        return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, a) -> {
            Object r = calls.apply(m.getName(), a);
            Class<?> t = m.getReturnType();
            return r != null ? r : switch (m.getName()) {
                case "equals" -> self == a[0];
                case "hashCode" -> System.identityHashCode(self);
                case "toString" -> name;
                default -> t.isPrimitive() && t != void.class ? Array.get(Array.newInstance(t, 1), 0) : null;
            };
        });
    }

    /**
     * Members that return no() throw UnsupportedOperationException here, whereas the real proxy
     * implements them.
     */
    private static <T> T no() {
        throw new UnsupportedOperationException();
    }

    @Override public String getName() { return "BungeeCord"; }
    @Override public String getVersion() { return "standin"; }
    /**
     * Returns the key itself instead of a translated message.
     */
    @Override public String getTranslation(String name, Object... args) { return name; }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return List.copyOf(players.values()); }
    @Override public ProxiedPlayer getPlayer(String name) { return players.get(name); }
    @Override public ProxiedPlayer getPlayer(UUID id) { return getPlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }
    @Override public ServerInfo getServerInfo(String name) { return getServers().get(name); }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public CommandSender getConsole() { return console; }
    @Override public File getPluginsFolder() { return pluginsFolder; }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public int getOnlineCount() { return players.size(); }
    @Override public ProxyConfig getConfig() { return config; }
    @Override public Collection<String> getChannels() { return List.of(); }
    @Override public Collection<String> getDisabledCommands() { return List.of(); }
    @Override public String getGameVersion() { return no(); }
    @Override public int getProtocolVersion() { return no(); }
    @Override public void registerChannel(String c) { }
    @Override public void unregisterChannel(String c) { }
    @Override public ConfigurationAdapter getConfigurationAdapter() { return no(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter a) { no(); }
    @Override public ReconnectHandler getReconnectHandler() { return no(); }
    @Override public void setReconnectHandler(ReconnectHandler h) { no(); }
    @Override public void stop(String r) { no(); }
    @Override public ServerInfo constructServerInfo(String n, InetSocketAddress a, String m, boolean r) { return no(); }
    @Override public ServerInfo constructServerInfo(String n, SocketAddress a, String m, boolean r) { return no(); }
    @Override public void broadcast(String m) { no(); }
    @Override public void broadcast(BaseComponent... m) { no(); }
    @Override public void broadcast(BaseComponent m) { no(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String m) { return no(); }
    @Override public Title createTitle() { return no(); }
    @Override public Unsafe unsafe() { return no(); }

    @Override
    public Map<String, ServerInfo> getServers() {
        Map<String, ServerInfo> servers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        backends.forEach((name, b) -> servers.put(name, b.info()));
        return servers;
    }
}
