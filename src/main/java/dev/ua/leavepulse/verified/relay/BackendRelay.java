package dev.ua.leavepulse.verified.relay;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Reports the backends behind this server under their gateway server ids. */
public interface BackendRelay {
    CompletableFuture<List<BackendSnapshot>> collect();

    CompletableFuture<Void> refreshMapping();

    int mappedCount();
}
