/*
 * Turns user text into a component. Each registered %name% token is first replaced with its
 * supplier's current value. If any legacy colour code with & or § remains, & codes are rewritten
 * to § and the text is parsed with the legacy serializer; otherwise it is parsed as MiniMessage.
 * The placeholder registry is static, so all callers share it.
 */
package dev.ua.theroer.magicutils.logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/** Parses user text that is either legacy colour-coded or MiniMessage, after filling %placeholders%. */
public final class MessageParser {
    /**
     * Matches & or § followed by a colour or format code character, in either case.
     */
    private static final Pattern LEGACY_CODE = Pattern.compile("[&§][0-9a-fk-orA-FK-OR]");
    private static final Map<String, Supplier<String>> PLACEHOLDERS = new ConcurrentHashMap<>();

    private MessageParser() {
    }

    public static void registerPlaceholder(String name, Supplier<String> value) {
        PLACEHOLDERS.put(name, value);
    }

    public static void unregisterPlaceholder(String name) {
        PLACEHOLDERS.remove(name);
    }

    public static Component parseSmart(String text) {
        String filled = text;
        for (var placeholder : PLACEHOLDERS.entrySet()) {
            String token = "%" + placeholder.getKey() + "%";
            if (filled.contains(token)) {
                // A supplier is called only when its token is present. A value that contains
                // another token may or may not be filled, depending on the iteration order of the
                // ConcurrentHashMap, and a value carrying a legacy code switches the whole text to
                // legacy parsing.
                filled = filled.replace(token, placeholder.getValue().get());
            }
        }
        // "&aHello <bold>x" takes the legacy branch, and "<bold>" then stays as plain text.
        if (LEGACY_CODE.matcher(filled).find()) {
            // The lookahead converts only an & that is followed by a code character, so "Tom &
            // Jerry" keeps its ampersand.
            return LegacyComponentSerializer.legacySection().deserialize(filled.replaceAll("&(?=[0-9a-fk-orA-FK-OR])", "§"));
        }
        return MiniMessage.miniMessage().deserialize(filled);
    }
}
