package dev.ua.leavepulse.standin;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import java.awt.image.BufferedImage;
import java.nio.file.*;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.*;

/** Jobs 1-9, 11 and 13 of the proxy without LuckPerms. */
class ProxyJobsTest extends EndToEnd {
    @BeforeAll
    static void start() throws Exception {
        boot(false, "backend_relay: {enabled: true, refresh_interval_seconds: 1, mapping: {}}\n",
                "{servers: {'1': {project_id: '9'}}, projects: {'9': {servers: [{id: '1', name: 'proxy'},"
                + " {id: '11', name: 'Lobby'}, {id: '13', name: 'survival'}]}}}");
        proxy.run("backend lobby-1 1.21.4 Lobby");
        proxy.run("backend survival_main Paper-1.8.8");
        proxy.run("backend proxy 1.20");
    }

    @AfterAll
    static void stopSendsPowerOff() {
        expect("stopped", "stop");
        await("power_off", () -> bridged("power_off", "null") == 1);
    }

    @Test
    void startsWithoutTeamSyncAndRefusesUnknownCommands() {
        await("power_on", () -> bridged("power_on", "null") == 1);
        expect("/whitelistbungee wlbg", "leavepulsebungee help");
        assertEquals("team sync is not available", command("team_sync", "{}").get("error").getAsString());
        assertEquals("unknown command: nope", command("nope", "{}").get("error").getAsString());
    }

    @Test
    void reportsMetrics() {
        expect("joined Ann", "join Ann");
        await("metrics", () -> String.valueOf(state("ingest")).contains("\"playtime_online_players\":"));
        JsonObject metrics = state("ingest").getAsJsonObject().getAsJsonObject("metrics");
        JsonObject extras = metrics.getAsJsonObject("extras");
        assertEquals(metrics.get("online"), extras.get("playtime_online_players"));
        assertEquals(100, metrics.get("max_players").getAsInt());
        assertEquals("1.8.8-1.21.4", metrics.get("version").getAsString());
        assertEquals("b-1", extras.get("bstats_server_uuid").getAsString());
        assertFalse(extras.get("maintenance_enabled").getAsBoolean());
    }

    @Test
    void gatewayMotdShowsOnPing() {
        command("motd", "{\"motd\":\"<green>v%leavepulse_version% %leavepulse_status%\"}");
        expect("ping: v0.12.2 online", "ping");
        assertEquals("motd is empty", command("motd", "{\"motd\":\" \"}").get("error").getAsString());
    }

    @Test
    void gatewayAvatarBecomesTheFavicon() throws Exception {
        Path files = Files.createDirectories(dir.resolve("files"));
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", files.resolve("icon.png").toFile());
        Files.writeString(files.resolve("bad.png"), "not an image");
        String url = "{\"url\":\"http://127.0.0.1:" + port + "/files/";
        assertTrue(command("avatar", url + "icon.png\"}").get("success").getAsBoolean());
        expect("favicon yes", "ping");
        assertEquals("icon load failed", command("avatar", url + "bad.png\"}").get("error").getAsString());
    }

    @Test
    void discordChatIsSpokenByTheLinkedPlayerOrShownToAll() {
        expect("joined Dora", "join Dora");
        command("bridge", "{\"enabled\":true}");
        command("chat", "{\"author\":\"Bob\",\"content\":\"from discord\",\"linked_minecraft_nicks\":[\"dora\"]}");
        assertTrue(proxy.lines().contains("<Dora> from discord"));
        command("chat", "{\"author\":\"Bob\",\"content\":\"to all\",\"linked_minecraft_nicks\":[]}");
        assertTrue(proxy.lines().contains("[Dora] [Discord] Bob: to all"));
        assertEquals(0, bridged("chat", "from discord"));
    }

    @Test
    void minecraftChatReachesDiscordOnceAndBlockedWordsStay() {
        expect("joined Eve", "join Eve");
        command("bridge", "{\"enabled\":true,\"blocked_words\":[\"spam\"],\"block_message\":\"Blocked\"}");
        expect("[Eve] Blocked", "chat Eve one", "chat Eve one", "chat Eve buy SPAM");
        proxy.run("chat Eve two");
        await("both chats", () -> bridged("chat", "two") == 1 && bridged("chat", "one") > 0);
        assertEquals(1, bridged("chat", "one"));
        assertEquals(0, bridged("chat", "buy SPAM"));
    }

    @Test
    void joinsAndQuitsReachTheGatewayWhileTheBridgeIsOn() {
        command("bridge", "{\"enabled\":true}");
        proxy.run("join Finn");
        proxy.run("quit Finn");
        await("join and quit", () -> bridged("join", "Finn") == 1 && bridged("quit", "Finn") == 1);
    }

    @Test
    void maintenanceKicksAndRefusesPlayersWithoutBypass() {
        expect("joined Hal", "join Gus", "join Hal", "perm Hal leavepulse.maintenance.bypass");
        expect("[kick Gus] Back soon", "maintenancebungee on Back soon");
        expect("ping: Back soon", "ping");
        expect("[kick Ivy] Back soon", "join Ivy");
        command("maintenance", "{\"enabled\":false}");
        expect("Maintenance is off", "maintenancebungee status");
    }

    @Test
    void whitelistKicksOrRestrictsUnlistedPlayers() {
        proxy.run("lp state whitelist {\"enabled\":true,\"mode\":\"kick\",\"players\":[\"JACK\",\"" + uuid("Kim") + "\"]}");
        expect("Whitelist reloaded", "whitelistbungee reload");
        expect("[kick Leo] You are not whitelisted", "join Leo");
        expect("joined Kim", "join Jack", "join Kim");
        proxy.run("lp state whitelist {\"enabled\":true,\"mode\":\"restrict\",\"players\":[]}");
        assertEquals(0, command("whitelist_sync", "{}").getAsJsonObject("data").get("players").getAsInt());
        expect("[Jack] You are not whitelisted: your chat is disabled", "chat Jack hi");
        proxy.run("lp state whitelist {\"enabled\":false}");
        expect("Whitelist reloaded", "wlbg reload");
        expect("Whitelist: off", "wlbg status");
    }

    @Test
    void backendsAreMappedAndReportedButNeverTheProxyItself() {
        await("backends", () -> String.valueOf(state("ingest")).contains("\"server_id\":13"));
        String backends = state("ingest").getAsJsonObject().get("backends").toString();
        assertTrue(backends.contains("\"server_id\":11") && !backends.contains("\"server_id\":1,"), backends);
    }

    @Test
    void adminCommandReloadsAndChecksPermission() throws Exception {
        expect("LeavePulse: connected", "lpabg status");
        expect("backend_relay: ", "lpabg diagnostics");
        Path config = dir.resolve("plugins/LeavePulseAgent/config.yml");
        Files.writeString(config, Files.readString(config).replace("mapping: {}", "mapping: {proxy: 21}"));
        expect("Reloaded", "leavepulsebungee reload");
        await("relay rebuilt", () -> String.valueOf(state("ingest")).contains("\"server_id\":21"));
        expect("You do not have permission", "join Max", "chat Max /lpabg status");
    }
}
