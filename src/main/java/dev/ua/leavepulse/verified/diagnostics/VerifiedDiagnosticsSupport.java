/*
 * Builds the diagnostics probes for the plugin's optional parts, so each registered name shows a
 * one-line status. registryConfigurer returns a consumer that registers five probes on whatever
 * DiagnosticsService it is handed. Every probe goes through probe(), which calls its supplier
 * afresh each time it is read. A part created, replaced or removed after registration therefore
 * shows up in the next reading without registering again.
 */
package dev.ua.leavepulse.verified.diagnostics;

import dev.ua.leavepulse.verified.LeavePulseService;
import dev.ua.leavepulse.verified.auth.GameAuthService;
import dev.ua.leavepulse.verified.maintenance.AbstractMaintenanceController;
import dev.ua.leavepulse.verified.relay.BackendRelay;
import dev.ua.leavepulse.verified.whitelist.WhitelistService;
import dev.ua.theroer.magicutils.diagnostics.DiagnosticsService;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The plugin's diagnostics probes; a part that is absent reads "disabled". */
public final class VerifiedDiagnosticsSupport {
    private VerifiedDiagnosticsSupport() {
    }

    public static Consumer<DiagnosticsService> registryConfigurer(
            Supplier<LeavePulseService> service,
            Supplier<WhitelistService> whitelist,
            Supplier<GameAuthService> gameAuth,
            Supplier<? extends AbstractMaintenanceController<?, ?>> maintenance,
            Supplier<? extends BackendRelay> backendRelay) {
        // Example whitelist readings: enabled with 12 entries gives "12 entries", disabled gives
        // "off", and a supplier returning null gives "disabled".
        return diagnostics -> {
            diagnostics.register("service", () -> probe(service, s -> s.isConnected() ? "connected" : "disconnected"));
            diagnostics.register("whitelist", () -> probe(whitelist, w -> w.isEnabled() ? w.size() + " entries" : "off"));
            diagnostics.register("game_auth", () -> probe(gameAuth, g -> g.pendingCount() + " pending"));
            diagnostics.register("maintenance", () -> probe(maintenance, m -> m.isEnabled() ? "on" : "off"));
            diagnostics.register("backend_relay", () -> probe(backendRelay, r -> r.mappedCount() + " mapped"));
        };
    }

    /**
     * A null from the supplier short-circuits to "disabled", so a read function never receives
     * null.
     */
    private static <T> String probe(Supplier<? extends T> part, Function<T, String> read) {
        T value = part.get();
        return value != null ? read.apply(value) : "disabled";
    }
}
