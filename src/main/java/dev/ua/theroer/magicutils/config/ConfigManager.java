/*
 * Binds settings classes to YAML files in the data folder by converting between YAML trees and
 * objects through Gson with snake_case field names. register creates a default instance, writes it
 * as YAML when the file is missing, then loads the file into that same instance and remembers the
 * pair. reload re-reads each remembered file, copies the new field values into the existing
 * instance so references held elsewhere see them, and notifies that class's subscribers with the
 * top-level keys that changed. A failure in register throws; a failure in reload is logged for
 * that file, and the other files still reload.
 */
package dev.ua.theroer.magicutils.config;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;
import dev.ua.theroer.magicutils.logger.LoggerCore;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Maps YAML files onto settings classes (snake_case keys) and re-reads them into the same instances. */
public final class ConfigManager {
    /**
     * Field maxPlayers maps to key max_players. LONG_OR_DOUBLE makes numbers in untyped maps
     * become Long or Double, so a default of 5 is dumped as 5 rather than 5.0.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();

    private final Path dataFolder;
    private final LoggerCore logger;
    /**
     * Keyed by the instance that register returned, in the same map that reload walks.
     */
    private final Map<Object, Path> files = new ConcurrentHashMap<>();
    /**
     * Keyed by the exact runtime class; reload looks up instance.getClass(), so a subscriber
     * registered for a superclass is not called.
     */
    private final Map<Class<?>, List<BiConsumer<Object, Set<String>>>> subscribers = new ConcurrentHashMap<>();

    public ConfigManager(Path dataFolder, LoggerCore logger) {
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    public <T> T register(Class<T> type, String fileName) {
        Path file = dataFolder.resolve(fileName);
        try {
            // Requires a no-argument constructor; its field initialisers act as the defaults.
            T instance = type.getDeclaredConstructor().newInstance();
            if (Files.notExists(file)) {
                DumperOptions options = new DumperOptions();
                options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
                Files.createDirectories(dataFolder);
                // Converts the instance to a JSON tree, then to a Map, then to block-style YAML,
                // so nested maps are written indented rather than inline. Only a missing file is
                // written; an existing file is never updated with new fields.
                Files.writeString(file, new Yaml(options).dump(GSON.fromJson(GSON.toJsonTree(instance), Map.class)));
            }
            // Gson builds the read object through the no-argument constructor, so keys absent from
            // the file keep their defaults. Copying the fields into the default instance keeps its
            // identity for callers.
            copy(read(file, type), instance);
            files.put(instance, file);
            return instance;
        } catch (Exception e) {
            throw new IllegalStateException("cannot load " + file + ": " + e.getMessage(), e);
        }
    }

    public void reload() {
        files.forEach((instance, file) -> {
            try {
                Object fresh = read(file, instance.getClass());
                JsonObject before = GSON.toJsonTree(instance).getAsJsonObject();
                JsonObject after = GSON.toJsonTree(fresh).getAsJsonObject();
                // Takes the union of top-level keys and drops those whose JSON values are equal.
                // Before {motd:"a", port:1} and after {motd:"b", port:1} give {motd}. A key
                // present on only one side counts as changed, a nested change reports its parent
                // key, and the TreeSet sorts the keys alphabetically.
                Set<String> changed = new TreeSet<>(before.keySet());
                changed.addAll(after.keySet());
                changed.removeIf(key -> Objects.equals(before.get(key), after.get(key)));
                // Copies before notifying, so subscribers read the new values from the instance
                // they receive.
                copy(fresh, instance);
                if (!changed.isEmpty()) {
                    subscribers.getOrDefault(instance.getClass(), List.of()).forEach(s -> s.accept(instance, changed));
                }
            } catch (Exception e) {
                logger.warn("Failed to reload " + file + ": " + e.getMessage());
            }
        });
    }

    /** The JSON mapping of settings, shared with the HTTP clients. */
    public Gson gson() {
        return GSON;
    }

    @SuppressWarnings("unchecked")
    public <T> AutoCloseable subscribeChanges(Class<T> type, BiConsumer<T, Set<String>> subscriber) {
        BiConsumer<Object, Set<String>> entry = (instance, changed) -> subscriber.accept((T) instance, changed);
        List<BiConsumer<Object, Set<String>>> list = subscribers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>());
        list.add(entry);
        return () -> list.remove(entry);
    }

    private static <T> T read(Path file, Class<T> type) throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            Object tree = new Yaml().load(reader);
            // An empty file loads as null and is replaced by an empty map, so the result holds
            // only defaults.
            return GSON.fromJson(GSON.toJsonTree(tree != null ? tree : Map.of()), type);
        }
    }

    /**
     * Copies only fields declared on the target's own class, skips static fields, and copies
     * references rather than deep copies.
     */
    private static void copy(Object from, Object to) throws IllegalAccessException {
        for (Field field : to.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(to, field.get(from));
            }
        }
    }
}
