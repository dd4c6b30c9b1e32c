/*
 * Holds the platform, config manager and logger of one runtime, together with a stack of named
 * close actions. manage and onClose push onto the head of a concurrent deque, and close takes
 * entries from the head until it is empty, so the most recently registered action closes first. A
 * closer that throws is logged with its name, and the remaining closers still run.
 */
package dev.ua.theroer.magicutils.bootstrap;

import dev.ua.theroer.magicutils.config.ConfigManager;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Platform;

import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

/** Holds the runtime's parts and closes what it manages, newest first. */
public final class MagicRuntime implements AutoCloseable {
    private final Platform platform;
    private final ConfigManager configManager;
    private final LoggerCore logger;
    /**
     * Each entry pairs a name, used only in the failure log line, with the action to close.
     */
    private final Deque<Map.Entry<String, AutoCloseable>> closers = new ConcurrentLinkedDeque<>();

    public MagicRuntime(Platform platform, ConfigManager configManager, LoggerCore logger) {
        this.platform = platform;
        this.configManager = configManager;
        this.logger = logger;
    }

    public Platform platform() {
        return platform;
    }

    public ConfigManager configManager() {
        return configManager;
    }

    /**
     * Only AutoCloseable values are tracked; other values come back unchanged. Managing the same
     * closeable twice pushes two entries, and close would then close it twice.
     */
    public <T> T manage(String name, T value) {
        if (value instanceof AutoCloseable closeable) {
            closers.push(Map.entry(name, closeable));
        }
        return value;
    }

    public <T> Resource<T> resource(String name, T value) {
        return new Resource<>(name, manage(name, value));
    }

    /**
     * The Runnable is adapted to AutoCloseable through a method reference, so it runs in the same
     * LIFO order as managed values.
     */
    public void onClose(String name, Runnable action) {
        closers.push(Map.entry(name, action::run));
    }

    @Override
    public void close() {
        Map.Entry<String, AutoCloseable> entry;
        // poll takes from the head, where push adds, which gives the newest-first order. An entry
        // pushed by a closer while the loop runs is also drained.
        while ((entry = closers.poll()) != null) {
            try {
                entry.getValue().close();
            } catch (Exception e) {
                logger.warn("Failed to close " + entry.getKey() + ": " + e.getMessage());
            }
        }
    }

    /** A managed value that a caller may require to be present. */
    public record Resource<T>(String name, T value) {
        public T require() {
            if (value == null) {
                throw new IllegalStateException(name + " is not available");
            }
            return value;
        }
    }
}
