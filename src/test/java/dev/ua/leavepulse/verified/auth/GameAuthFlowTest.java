package dev.ua.leavepulse.verified.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GameAuthFlowTest {
    @Test
    void pinIsFourToEightDigits() {
        assertTrue(GameAuthFlow.isValidPin("1234"));
        assertTrue(GameAuthFlow.isValidPin("12345678"));
        assertFalse(GameAuthFlow.isValidPin("123"));
        assertFalse(GameAuthFlow.isValidPin("123456789"));
        assertFalse(GameAuthFlow.isValidPin("12a4"));
    }

    @Test
    void onlyTheLoginCommandsPassInAnyCase() {
        assertTrue(GameAuthFlow.isAllowedCommand("/LOGIN 1234"));
        assertTrue(GameAuthFlow.isAllowedCommand("/reg 1234 1234"));
        assertFalse(GameAuthFlow.isAllowedCommand("/logout"));
        assertFalse(GameAuthFlow.isAllowedCommand("/changepin 1234 5678"));
    }
}
