package dev.ua.theroer.magicutils.platform;

import java.util.Collection;
import java.util.concurrent.Executor;

/** The server software the runtime runs on: its threads, players and events. */
public interface Platform {
    void runOnMain(Runnable task);

    Executor asyncExecutor();

    /** Wraps a player or command sender; null for anything else. */
    Audience audience(Object playerOrSender);

    Collection<Audience> onlinePlayers();

    AutoCloseable subscribe(PlatformListener listener);
}
