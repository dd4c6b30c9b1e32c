package dev.ua.leavepulse.standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.*;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Starts the plugin jar in the proxy stand-in against the gateway stand-in, and polls what comes out. */
abstract class EndToEnd {
    static StandIn proxy;
    static Path dir;
    static int port;

    static void boot(boolean luckPerms, String config, String gateway) throws Exception {
        dir = Files.createTempDirectory("standin");
        Path data = Files.createDirectories(dir.resolve("plugins/LeavePulseAgent"));
        Files.copy(Path.of("../../target/LeavePulseAgent.jar"), dir.resolve("plugins/LeavePulseAgent.jar"));
        if (luckPerms) {
            Files.copy(Path.of("../luckperms/target/LuckPerms.jar"), dir.resolve("plugins/LuckPerms.jar"));
        }
        Files.writeString(Files.createDirectories(dir.resolve("plugins/bStats")).resolve("config.yml"), "serverUuid: b-1");
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.writeString(data.resolve("config.yml"), "api_url: http://127.0.0.1:" + port + "/api\ntoken: t\nserver_id: 1\n"
                + "ingest: {interval_seconds: 1, include_favicon: true}\n" + config);
        Files.writeString(dir.resolve("gateway.json"), gateway);
        proxy = StandIn.start(dir, port, "t");
    }

    /** Runs console lines, then waits for a line printed after them that contains the text. */
    static void expect(String text, String... lines) {
        int from = proxy.lines().size();
        for (String line : lines) {
            proxy.run(line);
        }
        await(text, () -> proxy.lines().stream().skip(from).anyMatch(l -> l.contains(text)));
    }

    /** Queues a gateway command and waits for the result the plugin posts back. */
    static JsonObject command(String type, String payload) {
        proxy.run("lp cmd " + type + " " + payload);
        String id = proxy.lines().stream().filter(l -> l.startsWith("queued command ")).reduce((a, b) -> b).get().substring(15);
        await("result of " + type, () -> state("results").getAsJsonObject().has(id));
        return state("results").getAsJsonObject().getAsJsonObject(id);
    }

    static JsonElement state(String key) {
        return proxy.state().get(key);
    }

    /** How many bridge events of the type name the player or carry the message. */
    static long bridged(String type, String playerOrMessage) {
        return state("bridge").getAsJsonArray().asList().stream().map(JsonElement::getAsJsonObject)
                .filter(e -> e.get("type").getAsString().equals(type))
                .filter(e -> playerOrMessage.equals(String.valueOf(e.get("player")).replace("\"", ""))
                        || e.has("message") && e.get("message").getAsString().equals(playerOrMessage))
                .count();
    }

    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    static void await(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); ) {
            assertTrue(System.currentTimeMillis() < end, "no " + what);
            LockSupport.parkNanos(50_000_000);
        }
    }
}
