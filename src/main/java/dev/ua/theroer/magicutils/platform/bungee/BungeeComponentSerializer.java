/*
 * Converts between text forms on BungeeCord: adventure components to Bungee BaseComponent arrays
 * through adventure's bungeecord serializer, Bungee components to plain text, and &-coded legacy
 * strings to plain text.
 */
package dev.ua.theroer.magicutils.platform.bungee;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;

/** Converts between adventure components, Bungee components and plain text. */
public final class BungeeComponentSerializer {
    private BungeeComponentSerializer() {
    }

    public static BaseComponent[] toBaseComponents(Component component) {
        // Fully qualified because this class has the same simple name as adventure's serializer.
        return net.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer.get().serialize(component);
    }

    public static String toPlainText(BaseComponent... components) {
        return BaseComponent.toPlainText(components);
    }

    public static String legacyToPlainText(String legacy) {
        // Null gives an empty string; & codes are first turned into section codes and then
        // stripped, so "&aHi" becomes "Hi".
        return legacy == null ? "" : ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', legacy));
    }
}
