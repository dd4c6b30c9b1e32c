package dev.ua.leavepulse.verified.gateway;

import java.util.Map;

/** The answer to a gateway command, posted back to the gateway. */
public record GatewayCommandResult(boolean success, Map<String, Object> data, String error) {
    public static GatewayCommandResult ok(Map<String, Object> data) {
        return new GatewayCommandResult(true, data, null);
    }

    public static GatewayCommandResult error(String error) {
        return new GatewayCommandResult(false, Map.of(), error);
    }
}
