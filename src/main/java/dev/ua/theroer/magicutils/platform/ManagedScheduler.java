package dev.ua.theroer.magicutils.platform;

import java.util.concurrent.ScheduledExecutorService;

/** A scheduled executor that is shut down when it is closed. */
public final class ManagedScheduler implements AutoCloseable {
    private final ScheduledExecutorService executor;

    ManagedScheduler(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    public ScheduledExecutorService executor() {
        return executor;
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }
}
