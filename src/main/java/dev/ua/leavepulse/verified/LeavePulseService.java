/*
 * Connects the plugin to the gateway. start builds two HTTP clients from the configured API root
 * and schedules a repeating ingest. Each ingest round posts metrics and backend snapshots, runs
 * every command in the response through the handler and posts each result back. A config change
 * rebuilds the clients when api_url or token changed, and every change reschedules ingest. Chat
 * bridge events go out asynchronously through the same gateway client. The clients and connected
 * are volatile because ingest runs on the scheduler thread, while start, the config callback and
 * close are synchronized on the service.
 */
package dev.ua.leavepulse.verified;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.leavepulse.verified.gateway.AbstractGatewayCommandHandler;
import dev.ua.leavepulse.verified.gateway.GatewayCommandResult;
import dev.ua.leavepulse.verified.metrics.MetricsProvider;
import dev.ua.leavepulse.verified.metrics.MetricsSnapshot;
import dev.ua.leavepulse.verified.metrics.MetricsSnapshotKind;
import dev.ua.leavepulse.verified.relay.BackendRelay;
import dev.ua.leavepulse.verified.relay.BackendSnapshot;
import dev.ua.theroer.magicutils.bootstrap.MagicRuntime;
import dev.ua.theroer.magicutils.http.MagicHttpClient;
import dev.ua.theroer.magicutils.logger.LoggerCore;
import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.ManagedScheduler;
import dev.ua.theroer.magicutils.platform.TaskSchedulers;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Reports metrics to the gateway, runs the commands it queues and sends chat bridge events. */
public final class LeavePulseService implements AutoCloseable {
    private final MagicRuntime runtime;
    private final LoggerCore logger;
    private final VerifiedConfig config;
    /**
     * Runs the repeating ingest task; close closes it before anything else.
     */
    private final ManagedScheduler scheduler = TaskSchedulers.newManagedScheduler("leavepulse-ingest");
    private volatile MagicHttpClient gatewayClient;
    private volatile MagicHttpClient serverClient;
    private volatile BackendRelay backendRelay;
    /**
     * True after the last ingest round trip succeeded and false after one failed; it stays false
     * until the first round finishes.
     */
    private volatile boolean connected;
    /**
     * Holds only the most recent bridge post, already wrapped so a failure completes it with null;
     * it starts completed so close can always wait on it.
     */
    private volatile CompletableFuture<?> pendingBridge = CompletableFuture.completedFuture(null);
    private ScheduledFuture<?> ingestTask;
    private MetricsProvider metrics;
    private AbstractGatewayCommandHandler handler;
    private String pluginVersion;
    private String platformName;

    public LeavePulseService(MagicRuntime runtime, LoggerCore logger) {
        this.runtime = runtime;
        this.logger = logger;
        // If registration throws, config stays null and no change subscription is made;
        // buildClients then reports nothing, and LeavePulseCommand shows the server id as -.
        VerifiedConfig loaded = null;
        try {
            loaded = runtime.configManager().register(VerifiedConfig.class, "config.yml");
            runtime.configManager().subscribeChanges(VerifiedConfig.class, this::onConfigChanged);
        } catch (RuntimeException e) {
            logger.warn("Failed to load config.yml: " + e.getMessage());
        }
        config = loaded;
    }

    /**
     * The collaborators are stored before scheduling because scheduleIngest only schedules once
     * metrics is set and a gateway client was built.
     */
    public synchronized void start(MetricsProvider metrics, AbstractGatewayCommandHandler handler, String pluginVersion,
                                   String platform) {
        this.metrics = metrics;
        this.handler = handler;
        this.pluginVersion = pluginVersion;
        this.platformName = platform;
        buildClients();
        scheduleIngest();
    }

    public VerifiedConfig getConfig() {
        return config;
    }

    public MagicHttpClient getGatewayClient() {
        return gatewayClient;
    }

    public MagicHttpClient getServerClient() {
        return serverClient;
    }

    public void setBackendRelay(BackendRelay backendRelay) {
        this.backendRelay = backendRelay;
    }

    public boolean isConnected() {
        return connected;
    }

    public void reload() {
        runtime.configManager().reload();
    }

    public void notifyBridgePowerEvent(String type, String platform) {
        postBridge(new BridgeEvent(type, platform, null, null, null));
    }

    public void sendBridgeEvent(String type, Audience player, String message) {
        postBridge(new BridgeEvent(type, platformName, player.name(), String.valueOf(player.id()), message));
    }

    private void postBridge(BridgeEvent event) {
        // Reads the volatile once so a concurrent closeClients can't null it between the check and
        // the post; with no client (blank api_url or failed config) the event is dropped.
        MagicHttpClient client = gatewayClient;
        if (client != null) {
            // Each post replaces pendingBridge, and a failure is logged and turned into null
            // rather than propagated.
            pendingBridge = client.postJsonAsync("/bridge", event, Map.class).exceptionally(e -> {
                logger.warn("Bridge event " + event.type() + " failed: " + e.getMessage());
                return null;
            });
        }
    }

    private synchronized void onConfigChanged(VerifiedConfig updated, Set<String> sections) {
        // Only api_url and token are baked into the clients' base URL and Authorization header, so
        // only they need new clients; other changes, such as a new interval, just reschedule
        // ingest.
        if (sections.contains("api_url") || sections.contains("token")) {
            closeClients();
            buildClients();
        }
        scheduleIngest();
    }

    private void buildClients() {
        // A null config or blank api_url leaves both clients null, which also keeps scheduleIngest
        // from scheduling and makes bridge events no-ops.
        if (config == null || config.getApiUrl().isBlank()) {
            logger.warn("api_url is blank: nothing is reported");
            return;
        }
        // Trailing slashes are stripped before paths are appended, e.g. "host/api//" becomes
        // "host/api" and the gateway base becomes "host/api/gateway".
        String root = config.getApiUrl().replaceAll("/+$", "");
        gatewayClient = client(root + "/gateway");
        serverClient = client(root);
    }

    private MagicHttpClient client(String baseUrl) {
        // Every request from either client carries the token as a Bearer Authorization header.
        return MagicHttpClient.builder(runtime.platform(), runtime.configManager())
                .baseUrl(baseUrl)
                .header("Authorization", "Bearer " + config.getToken())
                .build();
    }

    private void closeClients() {
        // Both clients are built together, so a non-null gateway client means there is a server
        // client to close as well.
        if (gatewayClient != null) {
            gatewayClient.close();
            serverClient.close();
        }
        gatewayClient = null;
        serverClient = null;
    }

    private void scheduleIngest() {
        // Cancelling without interrupt lets a running ingest finish its round trip; a replacement
        // is scheduled only when metrics and a gateway client exist.
        if (ingestTask != null) {
            ingestTask.cancel(false);
        }
        if (metrics != null && gatewayClient != null) {
            // Values below 1 become 1 second, e.g. 0 gives 1. The default 30 waits 30 s before the
            // first run and 30 s after each run ends, because fixed delay counts from completion.
            // A slow round (up to 10 s for the relay plus 30 s for the post) therefore stretches
            // the period.
            long interval = Math.max(1, config.getIngest().getIntervalSeconds());
            ingestTask = scheduler.executor().scheduleWithFixedDelay(this::ingest, interval, interval, TimeUnit.SECONDS);
        }
    }

    private void ingest() {
        MagicHttpClient client = gatewayClient;
        if (client == null) {
            return;
        }
        try {
            BackendRelay relay = backendRelay;
            // Without a relay an empty backend list is sent. A relay that takes longer than 10 s
            // throws TimeoutException, which fails the whole round.
            List<BackendSnapshot> backends = relay != null ? relay.collect().get(10, TimeUnit.SECONDS) : List.of();
            IngestRequest request = new IngestRequest(config.getServerId(), pluginVersion, platformName,
                    metrics.snapshot(MetricsSnapshotKind.FULL), backends);
            IngestResponse response = client.postJsonAsync("/ingest", request, IngestResponse.class).get(30, TimeUnit.SECONDS);
            // Set only after the gateway answered within 30 s; any exception above, including a
            // timeout, lands in the catch and sets it false.
            connected = true;
            if (response != null && response.commands() != null) {
                // Commands are dispatched without waiting, and each posts its own result later.
                response.commands().forEach(command -> run(client, command));
            }
        } catch (Exception e) {
            connected = false;
            logger.warn("Ingest failed: " + e.getMessage());
        }
    }

    private void run(MagicHttpClient client, GatewayCommand command) {
        // A failed handler future becomes an error result that is still posted to /commands/<id>;
        // the last stage only logs a failure of that post or of the handling chain.
        handler.handle(command.type(), command.payload())
                .exceptionally(e -> GatewayCommandResult.error(String.valueOf(e.getMessage())))
                .thenCompose(result -> client.postJsonAsync("/commands/" + command.id(), result, Map.class))
                .exceptionally(e -> {
                    logger.warn("Gateway command " + command.id() + " (" + command.type() + ") failed: " + e.getMessage());
                    return null;
                });
    }

    /** Stops ingest, waits briefly for a pending bridge event, then closes the clients. */
    @Override
    public synchronized void close() {
        // Closing the scheduler first keeps a new ingest round from starting while the clients are
        // being closed.
        scheduler.close();
        try {
            pendingBridge.get(2, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            // A bridge event that is still out after the wait is dropped.
        }
        closeClients();
    }

    /**
     * Body of POST /ingest; serverId comes from config and is 0 when it is unset.
     */
    private record IngestRequest(long serverId, String pluginVersion, String platform, MetricsSnapshot metrics,
                                 List<BackendSnapshot> backends) {
    }

    /**
     * commands may be null, and ingest treats that as nothing to run.
     */
    private record IngestResponse(List<GatewayCommand> commands) {
    }

    private record GatewayCommand(String id, String type, Map<String, Object> payload) {
    }

    /**
     * Power events leave player, uuid and message null; chat events fill every field from the
     * Audience.
     */
    private record BridgeEvent(String type, String platform, String player, String uuid, String message) {
    }
}
