/*
 * Maps message keys to MiniMessage templates and keeps one process-wide table. send looks up the
 * template, falls back to the key itself when it is missing, fills named placeholders from flat
 * name-value pairs, and delivers the parsed component to the audience.
 */
package dev.ua.theroer.magicutils.lang;

import dev.ua.theroer.magicutils.platform.Audience;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/** Message table from key to MiniMessage text, with one global instance. */
public final class Messages {
    /**
     * Volatile, so a table set during bootstrap is visible to command threads. It starts empty, so
     * every key renders as its own text until the table is replaced.
     */
    private static volatile Messages global = new Messages();

    private final Map<String, String> texts = new ConcurrentHashMap<>();

    public static Messages global() {
        return global;
    }

    public static void setGlobal(Messages messages) {
        global = messages;
    }

    public void putAll(Map<String, String> entries) {
        texts.putAll(entries);
    }

    public String raw(String key) {
        return texts.getOrDefault(key, key);
    }

    public void send(Audience audience, String key, String... nameValuePairs) {
        TagResolver.Builder resolvers = TagResolver.builder();
        // Reads the arguments two at a time, so an odd trailing name is ignored. The pair
        // ("usage", "/home <set>") fills the <usage> tag. Placeholder.unparsed inserts the value
        // as literal text, so tags inside a value are not interpreted.
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            resolvers.resolver(Placeholder.unparsed(nameValuePairs[i], String.valueOf(nameValuePairs[i + 1])));
        }
        audience.send(MiniMessage.miniMessage().deserialize(raw(key), resolvers.build()));
    }
}
