package dev.ua.leavepulse.verified.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class MinecraftVersionSupportTest {
    @Test
    void parsesOneVersionOrARangeOutOfFreeText() {
        assertEquals(new MinecraftVersionInfo("1.21.4", "1.21.4", "1.21.4", "ping"),
                MinecraftVersionSupport.parseLoose("Paper 1.21.4", "ping"));
        assertEquals(new MinecraftVersionInfo("1.8-1.21", "1.8", "1.21", "ping"),
                MinecraftVersionSupport.parseLoose("BungeeCord 1.8.x-1.21.x", "ping"));
        assertTrue(MinecraftVersionSupport.parseLoose("Velocity", "ping").isEmpty());
    }

    @Test
    void aggregatesInNumericOrder() {
        MinecraftVersionInfo info = MinecraftVersionSupport.aggregate(List.of("1.9.4", "1.21.4", "1.8.8-1.12"), "ping");
        assertEquals("1.8.8-1.21.4", info.displayVersion());
    }
}
