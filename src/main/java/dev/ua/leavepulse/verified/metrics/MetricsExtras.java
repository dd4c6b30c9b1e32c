/*
 * Builds the extra metric entries common to all platforms into one map. base() starts the map, and
 * the append methods then add bStats and maintenance keys to it.
 */
package dev.ua.leavepulse.verified.metrics;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** The extra metric keys shared by every platform. */
public final class MetricsExtras {
    private MetricsExtras() {
    }

    public static Map<String, Object> base(MetricsSnapshotKind kind) {
        // LinkedHashMap keeps insertion order, so snapshot_kind comes first, for example "full"
        // for FULL, followed by whatever the append methods add.
        Map<String, Object> extras = new LinkedHashMap<>();
        extras.put("snapshot_kind", kind.name().toLowerCase(Locale.ROOT));
        return extras;
    }

    public static void appendBStats(Map<String, Object> extras, BStatsSnapshot snapshot) {
        // With no bStats file found the snapshot is null and neither bstats key is written.
        if (snapshot != null) {
            extras.put("bstats_enabled", snapshot.enabled());
            extras.put("bstats_server_uuid", snapshot.serverUuid());
        }
    }

    public static void appendMaintenance(Map<String, Object> extras, BooleanSupplier enabled, Supplier<String> message) {
        boolean on = enabled.getAsBoolean();
        extras.put("maintenance_enabled", on);
        // The message supplier is called only while maintenance is on; when it is off the map has
        // no maintenance_message key.
        if (on) {
            extras.put("maintenance_message", message.get());
        }
    }
}
