package dev.ua.leavepulse.verified.metrics;

import java.util.Map;

/** Server metrics as sent to the gateway; the favicon is a data URL or "". */
public record MetricsSnapshot(Integer online, Integer maxPlayers, String version, String motd, String favicon,
                              Map<String, Object> extras) {
    public static MetricsSnapshot empty() {
        return new MetricsSnapshot(null, null, "", "", "", Map.of());
    }
}
