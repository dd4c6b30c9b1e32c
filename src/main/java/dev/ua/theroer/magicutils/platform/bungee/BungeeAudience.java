/*
 * Adapts a BungeeCord command sender to the Audience interface, converting Adventure components to
 * Bungee base components for sending, and exposing a UUID and name only when the sender is a
 * proxied player.
 */
package dev.ua.theroer.magicutils.platform.bungee;

import dev.ua.theroer.magicutils.platform.Audience;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

final class BungeeAudience implements Audience {
    private final CommandSender source;
    private final UUID id;

    BungeeAudience(CommandSender source) {
        this.source = source;
        // The UUID is read once here; for any non-player or null sender it stays null.
        this.id = source instanceof ProxiedPlayer p ? p.getUniqueId() : null;
    }

    @Override
    public void send(Component message) {
        if (source != null && message != null) {
            source.sendMessage(BungeeComponentSerializer.toBaseComponents(message));
        }
    }

    @Override
    public UUID id() {
        return id;
    }

    @Override
    public String name() {
        return source instanceof ProxiedPlayer p ? p.getName() : null;
    }

    @Override
    public boolean hasPermission(String permission) {
        // A null or blank permission counts as granted, even when the sender is null.
        if (permission == null || permission.isBlank()) {
            return true;
        }
        return source != null && source.hasPermission(permission);
    }
}
