/*
 * Builds a metrics snapshot of the BungeeCord proxy. It collects the online count, the maximum
 * player count, the backend version, a plain-text MOTD, an optional Base64 favicon and a map of
 * extras. MOTD and favicon overrides are read through suppliers each time, so every snapshot shows
 * the current values. Backend versions come from BungeeBackendVersionResolver. Extras for bStats,
 * playtime and maintenance are appended by shared helpers.
 */
package dev.ua.leavepulse.verified.bungee;

import dev.ua.leavepulse.verified.metrics.BStatsSnapshot;
import dev.ua.leavepulse.verified.metrics.FaviconCache;
import dev.ua.leavepulse.verified.metrics.MetricsExtras;
import dev.ua.leavepulse.verified.metrics.MetricsProvider;
import dev.ua.leavepulse.verified.metrics.MetricsSnapshot;
import dev.ua.leavepulse.verified.metrics.MetricsSnapshotKind;
import dev.ua.leavepulse.verified.metrics.PlaytimeTracker;
import dev.ua.theroer.magicutils.platform.bungee.BungeeComponentSerializer;

import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ListenerInfo;

public final class BungeeMetricsProvider implements MetricsProvider {
    private final ProxyServer proxy;
    /**
     * Checked again on every snapshot, so turning favicons on or off needs no rebuild.
     */
    private final BooleanSupplier includeFavicon;
    private final FaviconCache faviconCache;
    private final Supplier<BaseComponent[]> motdOverride;
    private final Supplier<Favicon> faviconOverride;
    private final PlaytimeTracker playtime;
    private final Supplier<BStatsSnapshot> bStatsSupplier;
    private final BungeeBackendVersionResolver backendVersionResolver;
    private final BooleanSupplier maintenanceEnabled;
    private final Supplier<String> maintenanceMessageSupplier;

    public BungeeMetricsProvider(ProxyServer proxy,
                                BooleanSupplier includeFavicon,
                                Supplier<BaseComponent[]> motdOverride,
                                Supplier<Favicon> faviconOverride,
                                PlaytimeTracker playtime,
                                Supplier<BStatsSnapshot> bStatsSupplier,
                                BooleanSupplier maintenanceEnabled,
                                Supplier<String> maintenanceMessageSupplier) {
        this.proxy = proxy;
        this.includeFavicon = includeFavicon != null ? includeFavicon : () -> false;
        // Reads the same relative server-icon.png that the gateway avatar command writes to.
        this.faviconCache = new FaviconCache(Paths.get("server-icon.png"));
        this.motdOverride = motdOverride != null ? motdOverride : () -> null;
        this.faviconOverride = faviconOverride != null ? faviconOverride : () -> null;
        this.playtime = playtime;
        this.bStatsSupplier = bStatsSupplier;
        this.backendVersionResolver = new BungeeBackendVersionResolver(proxy);
        this.maintenanceEnabled = maintenanceEnabled != null ? maintenanceEnabled : () -> false;
        this.maintenanceMessageSupplier = maintenanceMessageSupplier != null ? maintenanceMessageSupplier : () -> "";
    }

    @Override
    public MetricsSnapshot snapshot() {
        return snapshot(MetricsSnapshotKind.FULL);
    }

    @Override
    public MetricsSnapshot snapshot(MetricsSnapshotKind kind) {
        if (proxy == null) {
            // Without a proxy there is nothing to measure, so an empty snapshot is returned.
            return MetricsSnapshot.empty();
        }
        Integer online = proxy.getOnlineCount();
        ProxyConfig config = proxy.getConfig();
        Optional<ListenerInfo> listener = firstListener(config);
        // The first listener's limit wins, the global player limit is the fallback, and the value
        // is null when there is no config; a listener set to 500 reports 500 whatever the global
        // limit is.
        Integer maxPlayers = listener.map(ListenerInfo::getMaxPlayers)
                .orElse(config != null ? config.getPlayerLimit() : null);
        String proxyVersion = proxy.getName() + " " + proxy.getVersion();
        BungeeBackendVersionResolver.VersionDetails backendVersions = backendVersionResolver.resolve();
        // A null display version becomes "", so the snapshot's version field is never null.
        String version = backendVersions.displayVersion() != null ? backendVersions.displayVersion() : "";

        String motd = "";
        BaseComponent[] overrideMotd = motdOverride.get();
        // The override is used only when it is non-null and non-empty; an empty array falls back
        // to the first listener's legacy MOTD, turned into plain text.
        if (overrideMotd != null && overrideMotd.length > 0) {
            motd = BungeeComponentSerializer.toPlainText(overrideMotd);
        } else if (listener.isPresent()) {
            motd = BungeeComponentSerializer.legacyToPlainText(listener.get().getMotd());
        }

        String favicon = "";
        // Favicon order is the override, then the config favicon, then the cached file; when the
        // flag is off or the config is null, the favicon stays "".
        if (includeFavicon.getAsBoolean() && config != null) {
            Favicon overrideIcon = faviconOverride.get();
            if (overrideIcon != null) {
                favicon = overrideIcon.getEncoded();
            } else if (config.getFaviconObject() != null) {
                favicon = config.getFaviconObject().getEncoded();
            }
            // Covers both a missing icon and an empty encoding, in each case trying the icon file
            // on disk.
            if (favicon.isBlank()) {
                favicon = faviconCache.load();
            }
        }

        // The base extras depend on the snapshot kind; keys below are added only when their value
        // is non-blank, so consumers see a missing key rather than an empty string.
        Map<String, Object> extras = MetricsExtras.base(kind);
        MetricsExtras.appendBStats(extras, bStatsSupplier != null ? bStatsSupplier.get() : null);
        extras.put("proxy_platform", "bungee");
        if (!proxyVersion.isBlank()) {
            extras.put("proxy_software_version", proxyVersion);
        }
        if (!backendVersions.minVersion().isBlank()) {
            extras.put("backend_version_min", backendVersions.minVersion());
        }
        if (!backendVersions.maxVersion().isBlank()) {
            extras.put("backend_version_max", backendVersions.maxVersion());
        }
        if (!backendVersions.source().isBlank()) {
            extras.put("minecraft_version_source", backendVersions.source());
        }
        // The sampled-server count and the minecraft_version_* keys are written only when a
        // display version exists, and they repeat the backend min, max and display values.
        if (!backendVersions.displayVersion().isBlank()) {
            extras.put("backend_version_display", backendVersions.displayVersion());
            extras.put("backend_version_sampled_servers", backendVersions.sampledServers());
            extras.put("minecraft_version_display", backendVersions.displayVersion());
            extras.put("minecraft_version_min", backendVersions.minVersion());
            extras.put("minecraft_version_max", backendVersions.maxVersion());
        }
        if (playtime != null) {
            playtime.appendExtras(extras);
        }
        // The maintenance state and message are passed in as suppliers, so they are read at this
        // point.
        MetricsExtras.appendMaintenance(extras, maintenanceEnabled, maintenanceMessageSupplier);

        return new MetricsSnapshot(online, maxPlayers, version, motd, favicon, extras);
    }

    /**
     * Returns the first listener in the order of the config's listener collection, or empty when
     * there is no config or no listener.
     */
    private Optional<ListenerInfo> firstListener(ProxyConfig config) {
        if (config == null || config.getListeners() == null || config.getListeners().isEmpty()) {
            return Optional.empty();
        }
        return config.getListeners().stream().findFirst();
    }
}
