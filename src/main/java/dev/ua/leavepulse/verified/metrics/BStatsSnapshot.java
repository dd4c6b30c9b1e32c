package dev.ua.leavepulse.verified.metrics;

import java.nio.file.Path;

/** The bStats settings found on this server and the file they came from. */
public record BStatsSnapshot(boolean enabled, String serverUuid, Path source) {
}
