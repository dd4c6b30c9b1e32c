/*
 * Creates single-thread scheduled executors whose one thread carries the given name and is a
 * daemon, wrapped in a ManagedScheduler so that closing it shuts the executor down.
 */
package dev.ua.theroer.magicutils.platform;

import java.util.concurrent.Executors;

/** Factory of managed schedulers. */
public final class TaskSchedulers {
    private TaskSchedulers() {
    }

    public static ManagedScheduler newManagedScheduler(String threadName) {
        return new ManagedScheduler(Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, threadName);
            // A daemon thread does not keep the JVM alive at shutdown, even if the scheduler is
            // never closed.
            thread.setDaemon(true);
            return thread;
        }));
    }
}
