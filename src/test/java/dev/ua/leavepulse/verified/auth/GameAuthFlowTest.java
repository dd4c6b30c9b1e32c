/*
 * Checks the PIN length and digit rule at its edges, and that the command filter passes a login
 * command but not others.
 */
package dev.ua.leavepulse.verified.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GameAuthFlowTest {
    @Test
    void pinIsFourToEightDigitsAndOnlyLoginCommandsPass() {
        assertTrue(GameAuthFlow.isValidPin("12345678"));
        // Nine digits is one past the eight-digit maximum.
        assertFalse(GameAuthFlow.isValidPin("123456789"));
        assertFalse(GameAuthFlow.isValidPin("12a4"));
        // An uppercase short command with a PIN argument passes.
        assertTrue(GameAuthFlow.isAllowedCommand("/L 1234"));
        assertFalse(GameAuthFlow.isAllowedCommand("/logout"));
    }
}
