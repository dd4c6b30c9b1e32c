/*
 * Keeps named probes in registration order and builds a report by calling each probe at that
 * moment. Both methods synchronize on the service, so a report never walks the map while a probe
 * is being registered. A probe that throws a RuntimeException shows as "error: " plus its message,
 * and the report continues. Registering a name again replaces its probe but keeps the name's
 * original position.
 */
package dev.ua.theroer.magicutils.diagnostics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Named probes whose current values make up a diagnostics report. */
public final class DiagnosticsService {
    private final Map<String, Supplier<?>> probes = new LinkedHashMap<>();

    public synchronized void register(String name, Supplier<?> probe) {
        probes.put(name, probe);
    }

    public synchronized Map<String, String> report() {
        Map<String, String> report = new LinkedHashMap<>();
        probes.forEach((name, probe) -> {
            try {
                report.put(name, String.valueOf(probe.get()));
            } catch (RuntimeException e) {
                report.put(name, "error: " + e.getMessage());
            }
        });
        return report;
    }
}
