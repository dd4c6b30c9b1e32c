/*
 * Handles gateway commands on a BungeeCord proxy by changing shared proxy state. A MOTD command
 * parses the text into a BaseComponent array and stores it in the MOTD override reference. An
 * avatar command downloads an image to server-icon.png, turns it into a Favicon and stores it in
 * the favicon override reference. A Discord chat message can be replayed as the chat of a matching
 * online linked player. The getters hand out the live references, so other components that read
 * them see every update made here.
 */
package dev.ua.leavepulse.verified.bungee;

import dev.ua.leavepulse.verified.bridge.DiscordBridgeChatMessage;
import dev.ua.leavepulse.verified.bridge.DiscordBridgeState;
import dev.ua.leavepulse.verified.gateway.AbstractGatewayCommandHandler;
import dev.ua.leavepulse.verified.gateway.GatewayCommandResult;
import dev.ua.leavepulse.verified.gateway.GatewayCommandUtils;
import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.logger.MessageParser;
import dev.ua.theroer.magicutils.platform.Platform;
import dev.ua.theroer.magicutils.platform.bungee.BungeeComponentSerializer;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public final class BungeeGatewayCommandHandler extends AbstractGatewayCommandHandler {
    private final ProxyServer proxy;
    /**
     * Holds the parsed MOTD, or null when no override is active; the constructor swaps a null
     * argument for a fresh reference, so setting it never fails.
     */
    private final AtomicReference<BaseComponent[]> motdOverride;
    private final AtomicReference<Favicon> faviconOverride;
    /**
     * Relative path, resolved against the proxy's working directory; every avatar download
     * overwrites this same file.
     */
    private final Path iconPath = Paths.get("server-icon.png");
    private final MagicHttpClient httpClient;

    public BungeeGatewayCommandHandler(ProxyServer proxy,
                                       Platform platform,
                                       LoggerCore logger,
                                       DiscordBridgeState bridgeState,
                                       AtomicReference<BaseComponent[]> motdOverride,
                                       AtomicReference<Favicon> faviconOverride,
                                       MagicHttpClient httpClient,
                                       BungeeMaintenanceController maintenanceController) {
        super(platform, logger, bridgeState);
        this.proxy = proxy;
        this.motdOverride = motdOverride != null ? motdOverride : new AtomicReference<>();
        this.faviconOverride = faviconOverride != null ? faviconOverride : new AtomicReference<>();
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        setMaintenanceController(maintenanceController);
    }

    @Override
    protected CompletableFuture<GatewayCommandResult> handleMotdCommand(Map<String, Object> payload) {
        // A null payload, a missing "motd" key or a non-string value all become "", which the
        // blank check rejects; for example {"motd": 5} yields the error "motd is empty".
        String motd = payload != null && payload.get("motd") instanceof String value ? value : "";
        if (motd.isBlank()) {
            return CompletableFuture.completedFuture(GatewayCommandResult.error("motd is empty"));
        }
        // Parsing and storing run through runOnMain; the result echoes the raw input string, not
        // the parsed components.
        return runOnMain(() -> {
            motdOverride.set(BungeeComponentSerializer.toBaseComponents(MessageParser.parseSmart(motd)));
            return GatewayCommandResult.ok(Map.of("motd", motd));
        });
    }

    @Override
    protected CompletableFuture<GatewayCommandResult> handleAvatarCommand(Map<String, Object> payload) {
        // Uses the same null, missing and non-string rules as the MOTD command, so a bad "url"
        // ends as "url is empty".
        String url = payload != null && payload.get("url") instanceof String value ? value : "";
        if (url.isBlank()) {
            return CompletableFuture.completedFuture(GatewayCommandResult.error("url is empty"));
        }
        // The download completes with the file path, which is then read and converted inside
        // runOnMain.
        return GatewayCommandUtils.downloadToFile(httpClient, url, iconPath)
                .thenCompose(path -> runOnMain(() -> {
                    try {
                        // ImageIO.read returns null instead of throwing when no installed reader
                        // recognizes the file format, hence the separate null check.
                        BufferedImage image = ImageIO.read(path.toFile());
                        if (image == null) {
                            return GatewayCommandResult.error("icon load failed");
                        }
                        faviconOverride.set(Favicon.create(image));
                        logInfo("Server icon updated (" + path + ")");
                        return GatewayCommandResult.ok(Map.of("icon_path", path.toString()));
                    } catch (Exception e) {
                        logWarn("Failed to load favicon: " + e.getMessage());
                        return GatewayCommandResult.error("icon load failed");
                    }
                }))
                .exceptionally(error -> GatewayCommandResult.error(error.getMessage()));
    }

    @Override
    protected GatewayCommandResult trySpoofLinkedPlayer(DiscordBridgeChatMessage chat, String spoofContent) {
        // A null return means nothing was spoofed; text starting with "/" is refused so Discord
        // messages never run as commands.
        if (spoofContent == null || spoofContent.isBlank() || spoofContent.startsWith("/")) {
            return null;
        }
        if (proxy == null || bridgeState == null || bridgeState.loopGuard() == null) {
            return null;
        }
        // Nicks are tried in order against every online player, compared without case, and the
        // first match wins; with nicks ["Alex", "Steve"] and only "steve" online, steve sends the
        // chat.
        for (String nick : chat.linkedMinecraftNicks()) {
            if (nick == null || nick.isBlank()) {
                continue;
            }
            for (ProxiedPlayer player : proxy.getPlayers()) {
                if (player == null || player.getName() == null) {
                    continue;
                }
                if (player.getName().equalsIgnoreCase(nick)) {
                    // Marks the player and text before chatting, so that BungeePlayerListener's
                    // loop guard check recognizes the ChatEvent raised by player.chat.
                    bridgeState.loopGuard().markInjected(player.getUniqueId(), spoofContent);
                    player.chat(spoofContent);
                    return GatewayCommandResult.ok(Map.of("status", "spoofed"));
                }
            }
        }
        return null;
    }

    /**
     * Returns the live reference itself, so a holder sees later MOTD commands without asking
     * again.
     */
    public AtomicReference<BaseComponent[]> getMotdOverride() {
        return motdOverride;
    }

    public AtomicReference<Favicon> getFaviconOverride() {
        return faviconOverride;
    }
}
