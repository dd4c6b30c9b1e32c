/*
 * Maps each proxy backend name to a remote server id and builds a status snapshot for every mapped
 * backend. refreshMapping fills the mapping in one of two ways: from the manual config alone, or
 * by two chained HTTP calls (server root to project, then project to its server list) followed by
 * name matching. collect reads that mapping, counts the players on each backend and pings it,
 * reusing a 30-second ping cache and falling back to stale cached values when a ping fails or
 * takes longer than 3 seconds. The mapping, the names and the ping cache are concurrent maps
 * shared across threads. collect returns an empty list until a refresh has produced at least one
 * entry.
 */
package dev.ua.leavepulse.verified.bungee;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.relay.BackendRelay;
import dev.ua.leavepulse.verified.relay.BackendSnapshot;
import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.bungee.BungeeComponentSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public final class BungeeBackendRelay implements BackendRelay {

    /**
     * A ping result younger than this is reused instead of pinging again. For example, a result
     * fetched at 10,000 ms is still served at 39,999 ms, and a new ping is made at 40,000 ms.
     */
    private static final long PING_CACHE_TTL_MS = 30_000;

    private final ProxyServer proxy;
    private final LoggerCore logger;
    private final VerifiedConfig config;
    private final MagicHttpClient serverClient;
    /**
     * Backend name mapped to remote server id. Both mapping paths lowercase and trim the names
     * before they become keys.
     */
    private final ConcurrentHashMap<String, Long> resolvedMapping = new ConcurrentHashMap<>();
    /**
     * Remote id mapped to remote display name. It is written only by replaceResolvedMapping, where
     * its old contents serve to detect whether the names changed.
     */
    private final ConcurrentHashMap<Long, String> serverNames = new ConcurrentHashMap<>();
    /**
     * Keyed by the lowercased backend name. It also supplies the stale max/version/motd values
     * used when a ping fails or times out.
     */
    private final ConcurrentHashMap<String, CachedPing> pingCache = new ConcurrentHashMap<>();

    public BungeeBackendRelay(
            ProxyServer proxy,
            LoggerCore logger,
            VerifiedConfig config,
            MagicHttpClient serverClient
    ) {
        this.proxy = proxy;
        this.logger = logger;
        this.config = config;
        this.serverClient = serverClient;
    }

    @Override
    public synchronized CompletableFuture<List<BackendSnapshot>> collect() {
        if (resolvedMapping.isEmpty()) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        List<CompletableFuture<BackendSnapshot>> futures = new ArrayList<>();
        for (var entry : resolvedMapping.entrySet()) {
            String backendName = entry.getKey();
            long serverId = entry.getValue();

            // A mapped name the proxy no longer knows is skipped silently, so the result can hold
            // fewer entries than mappedCount.
            ServerInfo server = proxy.getServerInfo(backendName);
            if (server == null) {
                continue;
            }

            futures.add(collectBackend(server, serverId));
        }

        if (futures.isEmpty()) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        // Every per-backend future completes normally, either from the cache or through its own
        // exceptionally handler. So allOf does not fail, and getNow reads values that are already
        // complete; the null check is only a guard.
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> {
                    List<BackendSnapshot> results = new ArrayList<>();
                    for (CompletableFuture<BackendSnapshot> f : futures) {
                        BackendSnapshot snap = f.getNow(null);
                        if (snap != null) {
                            results.add(snap);
                        }
                    }
                    return results;
                });
    }

    private CompletableFuture<BackendSnapshot> collectBackend(ServerInfo server, long serverId) {
        // Players are read when this method is called, not when the ping answers. Names are
        // trimmed, blank names are dropped, and duplicates are removed in encounter order.
        Collection<ProxiedPlayer> players = server.getPlayers();
        // online counts every player, including blank or duplicate names, so it can be larger than
        // playerNames.size().
        int online = players.size();
        List<String> playerNames = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (ProxiedPlayer p : players) {
            String name = p.getName().trim();
            if (!name.isEmpty() && seen.add(name)) {
                playerNames.add(name);
            }
        }

        // Lowercased so the cache key lines up with the lowercased mapping keys.
        String backendName = server.getName().toLowerCase();
        CachedPing cached = pingCache.get(backendName);
        long now = System.currentTimeMillis();

        // Fresh-cache path: the player data is live and the max, version and motd are cached, with
        // the backend reported online.
        if (cached != null && (now - cached.fetchedAtMs) < PING_CACHE_TTL_MS) {
            return CompletableFuture.completedFuture(
                    buildSnapshot(serverId, online, cached.maxPlayers, cached.version, cached.motd, playerNames, true)
            );
        }

        CompletableFuture<BackendSnapshot> future = new CompletableFuture<>();
        // The callback can run on another thread. On error, the snapshot reports the backend
        // offline with 0 players and no names, keeping the last cached max, version and motd if
        // there are any; otherwise it uses null max and empty strings.
        server.ping((ping, error) -> {
            if (error != null || ping == null) {
                CachedPing stale = pingCache.get(backendName);
                future.complete(buildSnapshot(
                        serverId,
                        0,
                        stale != null ? stale.maxPlayers : null,
                        stale != null ? stale.version : "",
                        stale != null ? stale.motd : "",
                        Collections.emptyList(),
                        false
                ));
                return;
            }

            // Missing player or version info in the ping becomes 0 or an empty string rather than
            // an exception.
            int maxPlayers = ping.getPlayers() != null ? ping.getPlayers().getMax() : 0;
            String version = ping.getVersion() != null ? ping.getVersion().getName() : "";
            // The component description is preferred, and the legacy string description is the
            // fallback. Both are flattened to plain text.
            String motd = ping.getDescriptionComponent() != null
                    ? BungeeComponentSerializer.toPlainText(ping.getDescriptionComponent())
                    : ping.getDescription() != null ? BungeeComponentSerializer.legacyToPlainText(ping.getDescription()) : "";
            // The timestamp is taken when the reply arrives, so the 30-second window is counted
            // from the response and not from the request.
            pingCache.put(backendName, new CachedPing(maxPlayers, version, motd, System.currentTimeMillis()));
            future.complete(buildSnapshot(serverId, online, maxPlayers, version, motd, playerNames, true));
        });

        // If the callback has not fired within 3 seconds, the same offline snapshot is built here.
        // A callback that arrives later finds the future already complete, but it still refreshes
        // the cache.
        return future
                .orTimeout(3, TimeUnit.SECONDS)
                .exceptionally(error -> {
                    CachedPing stale = pingCache.get(backendName);
                    return buildSnapshot(
                            serverId,
                            0,
                            stale != null ? stale.maxPlayers : null,
                            stale != null ? stale.version : "",
                            stale != null ? stale.motd : "",
                            Collections.emptyList(),
                            false
                    );
                });
    }

    private BackendSnapshot buildSnapshot(long serverId, int online, Integer maxPlayers, String version, String motd,
                                          List<String> playerNames, boolean isOnline) {
        // LinkedHashMap keeps the key order stable. "players" is added only when there are names,
        // while "relay_source" is always present.
        Map<String, Object> extra = new LinkedHashMap<>();
        if (!playerNames.isEmpty()) {
            extra.put("players", playerNames);
        }
        extra.put("relay_source", "bungee_proxy");
        return new BackendSnapshot(serverId, online, maxPlayers, version, motd, playerNames, isOnline, extra);
    }

    @Override
    public CompletableFuture<Void> refreshMapping() {
        long proxyServerId = config.getServerId();
        // With no valid proxy id, the current mapping is left untouched rather than cleared.
        if (proxyServerId <= 0) {
            return CompletableFuture.completedFuture(null);
        }

        VerifiedConfig.BackendRelay relayConfig = config.getBackendRelay();
        // Disabling clears both maps directly, bypassing replaceResolvedMapping, so no "cleared"
        // log line is written on this path.
        if (relayConfig == null || !relayConfig.isEnabled()) {
            resolvedMapping.clear();
            serverNames.clear();
            return CompletableFuture.completedFuture(null);
        }

        // The manual-only path runs synchronously and returns an already completed future.
        if (!relayConfig.isAutoMatch()) {
            applyManualMappingOnly(relayConfig, proxyServerId);
            return CompletableFuture.completedFuture(null);
        }

        return serverClient.getJsonAsync(
                "/servers/" + proxyServerId + "/root",
                ServerRootResponse.class
        ).thenCompose(root -> {
            // A missing root or project id only logs a warning. The previous mapping stays in
            // force.
            if (root == null || root.project_id == null) {
                logger.warn("Backend relay: could not resolve project for server " + proxyServerId);
                return CompletableFuture.completedFuture(null);
            }
            return serverClient.getJsonAsync(
                    "/projects/" + root.project_id,
                    ProjectDetailResponse.class
            ).thenAccept(detail -> {
                if (detail != null && detail.servers != null) {
                    applyMapping(detail.servers, relayConfig);
                } else {
                    logger.warn("Backend relay: could not fetch project servers");
                }
            });
        }).exceptionally(error -> {
            if (isExpectedClosedRefreshError(error)) {
                logger.debug("Backend relay: mapping refresh skipped while HTTP client is closing");
            } else {
                logger.warn("Backend relay: failed to refresh mapping: " + rootCauseMessage(error));
            }
            return null;
        });
    }

    /**
     * A cancellation, or an IOException whose trimmed message is "closed" in any case, counts as
     * shutdown noise and is logged at debug instead of warn. Wrapper exceptions are peeled off
     * first.
     */
    private boolean isExpectedClosedRefreshError(Throwable error) {
        Throwable cause = unwrap(error);
        if (cause instanceof CancellationException) {
            return true;
        }
        if (!(cause instanceof IOException)) {
            return false;
        }
        String message = cause.getMessage();
        return message != null && message.trim().equalsIgnoreCase("closed");
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so the
     * warning never ends with an empty reason.
     */
    private String rootCauseMessage(Throwable error) {
        Throwable cause = unwrap(error);
        String message = cause.getMessage();
        if (message != null && !message.isBlank()) {
            return message;
        }
        return cause.getClass().getSimpleName();
    }

    /**
     * Descends through nested CompletionException or ExecutionException wrappers. It stops at the
     * first other type, or at a wrapper with no cause.
     */
    private Throwable unwrap(Throwable error) {
        Throwable current = error;
        while ((current instanceof CompletionException || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Applies the same filters as the manual part of applyMapping. It passes no names, so the log
     * line lists only backend names and ids.
     */
    private void applyManualMappingOnly(VerifiedConfig.BackendRelay relayConfig, long proxyServerId) {
        Map<String, Long> newMapping = new LinkedHashMap<>();

        Map<String, Long> manualMapping = relayConfig.getMapping();
        if (manualMapping != null) {
            for (var entry : manualMapping.entrySet()) {
                String backendName = entry.getKey().trim().toLowerCase();
                long serverId = entry.getValue();
                // Blank names and non-positive ids are ignored.
                if (backendName.isEmpty() || serverId <= 0) {
                    continue;
                }
                // A backend mapped to the proxy's own id would report the proxy as its own
                // backend, so it is dropped.
                if (serverId == proxyServerId) {
                    continue;
                }
                // Only names the proxy can resolve to a ServerInfo are kept. Otherwise collect
                // would skip them anyway.
                if (proxy.getServerInfo(backendName) != null) {
                    newMapping.put(backendName, serverId);
                }
            }
        }

        replaceResolvedMapping(newMapping, Collections.emptyMap(), true);
    }

    /**
     * Manual entries are applied first and take precedence. Each backend that is still unmatched
     * is then tried against the project servers by exact lowercased name, then by fuzzy match.
     */
    private void applyMapping(List<ProjectServer> projectServers, VerifiedConfig.BackendRelay relayConfig) {
        long proxyServerId = config.getServerId();

        Map<String, ProjectServer> lpByName = new LinkedHashMap<>();
        for (ProjectServer ps : projectServers) {
            // Entries without an id or a name are ignored. If two project servers share a
            // lowercased name, the later one wins.
            if (ps.id != null && ps.name != null) {
                lpByName.put(ps.name.trim().toLowerCase(), ps);
            }
        }

        Map<String, Long> newMapping = new LinkedHashMap<>();
        Set<String> matched = new LinkedHashSet<>();

        Map<String, Long> manualMapping = relayConfig.getMapping();
        if (manualMapping != null) {
            for (var entry : manualMapping.entrySet()) {
                String backendName = entry.getKey().trim().toLowerCase();
                long serverId = entry.getValue();
                if (backendName.isEmpty() || serverId <= 0) {
                    continue;
                }
                if (serverId == proxyServerId) {
                    continue;
                }
                if (proxy.getServerInfo(backendName) != null) {
                    newMapping.put(backendName, serverId);
                    matched.add(backendName);
                }
            }
        }

        // Checked again here, although refreshMapping calls this method only when auto-match is
        // on.
        if (relayConfig.isAutoMatch()) {
            for (ServerInfo server : proxy.getServers().values()) {
                String backendName = server.getName().toLowerCase();
                if (matched.contains(backendName)) {
                    continue;
                }

                // When no exact match exists, the first fuzzy hit in project order is taken, so
                // the order of the server list decides between ambiguous names.
                ProjectServer ps = lpByName.get(backendName);
                if (ps == null) {
                    for (var lpEntry : lpByName.entrySet()) {
                        if (fuzzyMatch(backendName, lpEntry.getKey())) {
                            ps = lpEntry.getValue();
                            break;
                        }
                    }
                }
                if (ps != null) {
                    long serverId = parseId(ps.id);
                    // An unparsable id (parsed as 0) and the proxy's own id are rejected. Nothing
                    // prevents two backends from mapping to the same remote id.
                    if (serverId > 0 && serverId != proxyServerId) {
                        newMapping.put(backendName, serverId);
                        matched.add(backendName);
                    }
                }
            }
        }

        // Names are collected for every project server with a valid id, not only for the mapped
        // ones.
        Map<Long, String> newServerNames = new LinkedHashMap<>();
        for (ProjectServer ps : projectServers) {
            long id = parseId(ps.id);
            if (id > 0 && ps.name != null) {
                newServerNames.put(id, ps.name);
            }
        }
        replaceResolvedMapping(newMapping, newServerNames, false);

        // The unmatched list keeps each name's original case for the log, while matching itself
        // uses lowercase.
        List<String> unmatched = new ArrayList<>();
        for (ServerInfo s : proxy.getServers().values()) {
            String name = s.getName().toLowerCase();
            if (!matched.contains(name)) {
                unmatched.add(s.getName());
            }
        }
        if (!unmatched.isEmpty() && relayConfig.isAutoMatch()) {
            List<String> availableLP = new ArrayList<>();
            for (ProjectServer ps : projectServers) {
                long id = parseId(ps.id);
                // Only project servers that are not the proxy and not already a mapping target are
                // suggested. The warning is written only when both lists are non-empty.
                if (id > 0 && id != proxyServerId && !newMapping.containsValue(id)) {
                    availableLP.add(ps.name + " (id: " + ps.id + ")");
                }
            }
            if (!availableLP.isEmpty()) {
                logger.warn("Backend relay: unmatched Bungee backends: " + unmatched
                        + " — available LeavePulse servers: " + availableLP
                        + " — add manual mapping in backend_relay.mapping if names don't match");
            }
        }
    }

    /**
     * Lowercased inputs are compared after removing underscores, hyphens and whitespace; equality
     * or containment in either direction counts. For example, "lobby-1" and "lobby_1" both become
     * "lobby1" and match, and "survival" matches "survival2".
     */
    private boolean fuzzyMatch(String bungeeName, String leavepulseName) {
        String b = bungeeName.replaceAll("[_\\-\\s]", "");
        String l = leavepulseName.replaceAll("[_\\-\\s]", "");
        return b.equals(l) || b.contains(l) || l.contains(b);
    }

    /**
     * Synchronized so that two concurrent refreshes cannot interleave their clear and putAll
     * steps, and collect never sees them half done. A log line is written only when the mapping
     * or the names actually changed.
     */
    private synchronized void replaceResolvedMapping(Map<String, Long> newMapping,
                                                     Map<Long, String> newServerNames,
                                                     boolean fromManualConfig) {
        // The old contents are copied before clearing, because the comparison below needs them
        // after the maps have been overwritten.
        Map<String, Long> previousMapping = new LinkedHashMap<>(resolvedMapping);
        Map<Long, String> previousServerNames = new LinkedHashMap<>(serverNames);

        resolvedMapping.clear();
        resolvedMapping.putAll(newMapping);
        serverNames.clear();
        serverNames.putAll(newServerNames);

        if (previousMapping.equals(newMapping) && previousServerNames.equals(newServerNames)) {
            return;
        }

        if (newMapping.isEmpty()) {
            if (!previousMapping.isEmpty()) {
                logger.info("Backend relay: cleared backend mapping");
            }
            return;
        }

        // The manual path has no remote names, so its details show ids only.
        String mappingDetails = fromManualConfig
                ? formatManualMapping(newMapping)
                : formatMapping(newMapping, newServerNames);
        String mappingSource = fromManualConfig ? " from manual config" : "";
        logger.info("Backend relay: mapped " + newMapping.size()
                + " backend(s)" + mappingSource + ": " + mappingDetails);
    }

    /**
     * Produces text such as "lobby → Lobby (id:12)". An id with no known name is shown as "?".
     */
    private String formatMapping(Map<String, Long> mapping, Map<Long, String> namesById) {
        List<String> parts = new ArrayList<>();
        for (var entry : mapping.entrySet()) {
            String lpName = namesById.getOrDefault(entry.getValue(), "?");
            parts.add(entry.getKey() + " → " + lpName + " (id:" + entry.getValue() + ")");
        }
        return String.join(", ", parts);
    }

    private String formatManualMapping(Map<String, Long> mapping) {
        List<String> parts = new ArrayList<>();
        for (var entry : mapping.entrySet()) {
            parts.add(entry.getKey() + " (id:" + entry.getValue() + ")");
        }
        return String.join(", ", parts);
    }

    @Override
    public int mappedCount() {
        return resolvedMapping.size();
    }

    /**
     * Null, blank and non-numeric ids all become 0, which every caller rejects through its "> 0"
     * check.
     */
    private static long parseId(String id) {
        if (id == null || id.isBlank()) {
            return 0;
        }
        try {
            return Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Holds the ping fields together with the time the reply arrived. maxPlayers is boxed to match
     * buildSnapshot's nullable parameter.
     */
    private record CachedPing(Integer maxPlayers, String version, String motd, long fetchedAtMs) {
    }

    /**
     * Response body of the server-root request. Only project_id is read.
     */
    static class ServerRootResponse {
        public String server_id;
        public String project_id;
        public String root_server_id;
    }

    /**
     * Response body of the project request. Only servers is read.
     */
    static class ProjectDetailResponse {
        public String id;
        public String name;
        public List<ProjectServer> servers;
    }

    /**
     * Entry in the project's server list. Only id and name take part in matching and logging.
     */
    static class ProjectServer {
        public String id;
        public String name;
        public String server_role;
        public String ip_or_domain;
        public boolean is_verified;
    }
}
