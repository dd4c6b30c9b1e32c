package dev.ua.leavepulse.verified.bridge;

import java.util.List;
import java.util.Map;

/** A Discord chat line sent to Minecraft, with the Minecraft nicks linked to its author. */
public record DiscordBridgeChatMessage(String author, String content, List<String> linkedMinecraftNicks) {
    public static DiscordBridgeChatMessage from(Map<String, Object> payload) {
        Object nicks = payload.get("linked_minecraft_nicks");
        return new DiscordBridgeChatMessage(
                String.valueOf(payload.getOrDefault("author", "")),
                String.valueOf(payload.getOrDefault("content", "")),
                nicks instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of());
    }
}
