/*
 * Checks that reload updates the instance register returned rather than replacing it. It also
 * checks that change subscribers are told only about reloads that changed something, and which
 * sections changed.
 */
package dev.ua.theroer.magicutils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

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
    @Test
    void reloadFillsTheSameInstanceAndNamesOnlyChangedSections(@TempDir Path folder) throws Exception {
        // After register, config.yml exists in the temp folder, and the test reads and edits it
        // below.
        ConfigManager manager = new ConfigManager(folder, new LoggerCore(Logger.getAnonymousLogger()));
        VerifiedConfig config = manager.register(VerifiedConfig.class, "config.yml");
        List<Set<String>> notices = new ArrayList<>();
        manager.subscribeChanges(VerifiedConfig.class, (updated, sections) -> {
            assertSame(config, updated);
            notices.add(sections);
        });
        Path file = folder.resolve("config.yml");
        Files.writeString(file, Files.readString(file).replace("server_id: 0", "server_id: 7").replace("auto_match: true", "auto_match: false"));
        manager.reload();
        // The second reload finds nothing new, so it must add no notice; this is why exactly one
        // entry is expected.
        manager.reload();

        // Changing auto_match is reported as backend_relay, so the notices name sections rather
        // than the keys that changed.
        assertEquals(List.of(Set.of("server_id", "backend_relay")), notices);
        assertEquals(7, config.getServerId());
    }
}
