/*
 * Checks that parseLoose pulls a version range out of free text and gives an empty result when the
 * text holds no version.
 */
package dev.ua.leavepulse.verified.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MinecraftVersionSupportTest {
    @Test
    void readsARangeOutOfFreeTextAndNothingWithoutAVersion() {
        // The .x suffixes are dropped, so "1.8.x-1.21.x" becomes the range 1.8-1.21.
        assertEquals(new MinecraftVersionInfo("1.8-1.21", "1.8", "1.21", "ping"),
                MinecraftVersionSupport.parseLoose("BungeeCord 1.8.x-1.21.x", "ping"));
        assertTrue(MinecraftVersionSupport.parseLoose("Velocity", "ping").isEmpty());
    }
}
