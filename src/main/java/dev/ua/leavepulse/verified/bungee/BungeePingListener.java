/*
 * Rewrites the proxy's server-list ping response. A maintenance description takes precedence over
 * the MOTD override, and the favicon override is applied on its own terms. When neither has a
 * value, the response is left untouched. It reads the shared references on every ping, so changes
 * made elsewhere apply to the next ping.
 */
package dev.ua.leavepulse.verified.bungee;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public final class BungeePingListener implements Listener {
    private final AtomicReference<BaseComponent[]> motdOverride;
    private final AtomicReference<Favicon> faviconOverride;
    private final Supplier<BaseComponent[]> maintenanceMotd;

    public BungeePingListener(AtomicReference<BaseComponent[]> motdOverride,
                              AtomicReference<Favicon> faviconOverride,
                              Supplier<BaseComponent[]> maintenanceMotd) {
        this.motdOverride = motdOverride;
        this.faviconOverride = faviconOverride;
        // A null supplier becomes one that always returns null, so the MOTD override alone decides
        // the description.
        this.maintenanceMotd = maintenanceMotd != null ? maintenanceMotd : () -> null;
    }

    @EventHandler
    public void onPing(ProxyPingEvent event) {
        if (event == null) {
            return;
        }
        ServerPing response = event.getResponse();
        if (response == null) {
            return;
        }
        // If the maintenance supplier gives a non-empty array it is used even when a MOTD override
        // is set; null or empty falls back to the override.
        BaseComponent[] motd = maintenanceMotd.get();
        if ((motd == null || motd.length == 0) && motdOverride != null) {
            motd = motdOverride.get();
        }
        Favicon favicon = faviconOverride != null ? faviconOverride.get() : null;
        // With no description and no icon to apply, the event keeps the response it already had.
        if ((motd == null || motd.length == 0) && favicon == null) {
            return;
        }
        if (motd != null && motd.length > 0) {
            // One component is set directly, while several are wrapped as children of a single
            // TextComponent, because the description takes one component.
            response.setDescriptionComponent(motd.length == 1 ? motd[0] : new TextComponent(motd));
        }
        if (favicon != null) {
            response.setFavicon(favicon);
        }
        // Assigns the same mutated response back to the event.
        event.setResponse(response);
    }
}
