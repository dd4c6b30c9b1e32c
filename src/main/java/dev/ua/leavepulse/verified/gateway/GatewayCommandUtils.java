package dev.ua.leavepulse.verified.gateway;

import dev.ua.theroer.magicutils.http.MagicHttpClient;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/** Helpers shared by the gateway command handlers. */
public final class GatewayCommandUtils {
    private GatewayCommandUtils() {
    }

    /** Downloads an http or https URL to the target file; other schemes fail. */
    public static CompletableFuture<Path> downloadToFile(MagicHttpClient client, String url, Path target) {
        if (!url.matches("(?i)https?://.+")) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("unsupported url: " + url));
        }
        return client.downloadAsync(url, target);
    }
}
