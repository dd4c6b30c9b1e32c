package dev.ua.leavepulse.verified.metrics;

/** Source of the metrics that ingest reports. */
public interface MetricsProvider {
    MetricsSnapshot snapshot();

    MetricsSnapshot snapshot(MetricsSnapshotKind kind);
}
