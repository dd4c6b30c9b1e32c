/*
 * Finds the bStats settings in the first candidate path that is a regular file, keeping the list's
 * order. It returns null when no candidate exists. A read or YAML parse failure in that first file
 * also gives null, without trying the rest.
 */
package dev.ua.leavepulse.verified.metrics;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Reads the bStats config (keys enabled and serverUuid). */
public final class BStatsConfigReader {
    private BStatsConfigReader() {
    }

    public static BStatsSnapshot readFromCandidates(List<Path> candidates) {
        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate)) {
                try (Reader reader = Files.newBufferedReader(candidate)) {
                    Object loaded = new Yaml().load(reader);
                    // A document that is not a mapping, such as an empty file or a bare list,
                    // reads as no keys: enabled false and server UUID "".
                    Map<?, ?> values = loaded instanceof Map<?, ?> map ? map : Map.of();
                    Object uuid = values.get("serverUuid");
                    // enabled counts only a YAML boolean true; a quoted 'true' is a string and
                    // gives false.
                    return new BStatsSnapshot(Boolean.TRUE.equals(values.get("enabled")),
                            uuid != null ? uuid.toString() : "", candidate);
                } catch (IOException | RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
