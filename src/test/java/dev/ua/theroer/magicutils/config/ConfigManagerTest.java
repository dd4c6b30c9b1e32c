package dev.ua.theroer.magicutils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ua.leavepulse.verified.config.VerifiedConfig;
import dev.ua.theroer.magicutils.logger.LoggerCore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigManagerTest {
    @TempDir
    Path folder;

    @Test
    void reloadFillsTheSameInstanceAndNamesOnlyChangedSections() throws Exception {
        ConfigManager manager = new ConfigManager(folder, new LoggerCore(Logger.getAnonymousLogger()));
        VerifiedConfig config = manager.register(VerifiedConfig.class, "config.yml");
        String defaults = Files.readString(folder.resolve("config.yml"));
        assertTrue(defaults.contains("interval_seconds: 30"), defaults);

        List<Set<String>> notices = new ArrayList<>();
        manager.subscribeChanges(VerifiedConfig.class, (updated, sections) -> {
            assertSame(config, updated);
            notices.add(sections);
        });
        Files.writeString(folder.resolve("config.yml"), defaults
                .replace("server_id: 0", "server_id: 7")
                .replace("auto_match: true", "auto_match: false"));
        manager.reload();
        manager.reload();

        assertEquals(List.of(Set.of("server_id", "backend_relay")), notices);
        assertEquals(7, config.getServerId());
        assertEquals(false, config.getBackendRelay().isAutoMatch());
        assertEquals(30, config.getIngest().getIntervalSeconds());
    }
}
