package dev.ua.leavepulse.verified.metrics;

/** How much a metrics snapshot holds. */
public enum MetricsSnapshotKind {
    FULL
}
