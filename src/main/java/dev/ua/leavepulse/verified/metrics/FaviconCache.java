/*
 * Serves the server icon file as a "data:image/png;base64,..." string. The file is read only when
 * its last-modified time differs from the time recorded at the previous read. load() is
 * synchronized, so concurrent callers never see the encoding and timestamp out of step.
 */
package dev.ua.leavepulse.verified.metrics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/** The server icon file as a data URL, read again only when the file changes. */
public final class FaviconCache {
    private final Path file;
    /**
     * -1 forces a read on the first call, since a file's timestamp will not normally be -1.
     */
    private long loadedModified = -1;
    private String encoded = "";

    public FaviconCache(Path file) {
        this.file = file;
    }

    public synchronized String load() {
        try {
            long modified = Files.getLastModifiedTime(file).toMillis();
            if (modified != loadedModified) {
                encoded = "data:image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(file));
                loadedModified = modified;
            }
            return encoded;
        } catch (IOException e) {
            // An unreadable or missing file gives "" for this call, but the cached encoding stays,
            // so a later successful check with an unchanged timestamp returns it again.
            return "";
        }
    }
}
