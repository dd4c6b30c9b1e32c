/*
 * Works out the Minecraft version span of the proxy's backends by pinging every backend in
 * parallel, parsing each reported version name, and aggregating the parsed versions. resolve
 * serves a cached result for 60 seconds. On a miss it blocks the caller until every ping has
 * answered or timed out.
 */
package dev.ua.leavepulse.verified.bungee;

import dev.ua.leavepulse.verified.version.MinecraftVersionInfo;
import dev.ua.leavepulse.verified.version.MinecraftVersionSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.config.ServerInfo;

public final class BungeeBackendVersionResolver {

    private static final long CACHE_TTL_MS = 60_000L;
    /**
     * Per-backend limit. The pings run in parallel, so a probe waits about this long at most, not
     * this long times the number of backends.
     */
    private static final long PING_TIMEOUT_MS = 2_500L;

    private final ProxyServer proxy;
    /**
     * Volatile so the unlocked fast path in resolve sees entries published by other threads. The
     * initial entry has already expired, so the first call probes.
     */
    private volatile CacheEntry cache = new CacheEntry(0L, VersionDetails.empty());

    public BungeeBackendVersionResolver(ProxyServer proxy) {
        this.proxy = proxy;
    }

    public VersionDetails resolve() {
        long now = System.currentTimeMillis();
        CacheEntry current = cache;
        if (current.expiresAtMs() > now) {
            return current.details();
        }

        // The expiry is checked again under the lock, so callers that arrive together during a
        // miss trigger only one probe.
        synchronized (this) {
            current = cache;
            if (current.expiresAtMs() > now) {
                return current.details();
            }
            VersionDetails refreshed = probeBackends();
            // Expiry is counted from the time taken before probing, so a slow probe shortens the
            // cache life. An empty result is cached as well.
            cache = new CacheEntry(now + CACHE_TTL_MS, refreshed);
            return refreshed;
        }
    }

    private VersionDetails probeBackends() {
        if (proxy == null) {
            return VersionDetails.empty();
        }

        Collection<ServerInfo> servers = proxy.getServers().values();
        if (servers == null || servers.isEmpty()) {
            return VersionDetails.empty();
        }

        List<CompletableFuture<VersionRange>> futures = new ArrayList<>();
        for (ServerInfo server : servers) {
            if (server == null) {
                continue;
            }
            CompletableFuture<VersionRange> future = new CompletableFuture<>();
            server.ping((ping, error) -> {
                if (error != null || ping == null) {
                    future.complete(null);
                    return;
                }
                future.complete(extractRange(ping));
            });
            // Failures and timeouts both become null, so allOf below never completes
            // exceptionally.
            futures.add(future.orTimeout(PING_TIMEOUT_MS, TimeUnit.MILLISECONDS).exceptionally(error -> null));
        }

        if (futures.isEmpty()) {
            return VersionDetails.empty();
        }

        // join blocks the calling thread; it is safe from exceptions because every future already
        // has a fallback.
        CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).join();

        List<String> backendVersions = new ArrayList<>();
        int sampledServers = 0;
        for (CompletableFuture<VersionRange> future : futures) {
            VersionRange range = future.getNow(null);
            if (range == null) {
                continue;
            }
            // Only backends whose version parsed are counted. For example, three backends with one
            // timeout and one unparsable name give sampledServers = 1.
            sampledServers++;
            backendVersions.add(range.raw());
        }

        MinecraftVersionInfo versionInfo = MinecraftVersionSupport.aggregate(backendVersions, "backend_ping");
        if (versionInfo.isEmpty()) {
            return VersionDetails.empty();
        }
        return new VersionDetails(
                versionInfo.displayVersion(),
                versionInfo.minVersion(),
                versionInfo.maxVersion(),
                "backend_ping",
                sampledServers
        );
    }

    /**
     * Returns null, meaning the backend is skipped, when the ping has no version or a blank one,
     * or when loose parsing yields nothing.
     */
    private VersionRange extractRange(ServerPing ping) {
        if (ping == null || ping.getVersion() == null) {
            return null;
        }

        String candidate = ping.getVersion().getName();
        if (candidate == null || candidate.isBlank()) {
            return null;
        }

        MinecraftVersionInfo parsed = MinecraftVersionSupport.parseLoose(candidate, "backend_ping");
        if (parsed.isEmpty()) {
            return null;
        }
        // Keeps the normalised display version, not the raw name from the ping.
        return new VersionRange(parsed.displayVersion());
    }

    private record CacheEntry(long expiresAtMs, VersionDetails details) {
    }

    private record VersionRange(String raw) {
    }

    public record VersionDetails(
            String displayVersion,
            String minVersion,
            String maxVersion,
            String source,
            int sampledServers
    ) {
        /**
         * Blank strings and zero samples, returned whenever no backend produced a usable version.
         */
        public static VersionDetails empty() {
            return new VersionDetails("", "", "", "", 0);
        }
    }
}
