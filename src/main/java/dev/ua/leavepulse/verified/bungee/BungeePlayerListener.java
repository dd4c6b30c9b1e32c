/*
 * Filters players' plain chat on the proxy for the Discord bridge. Cancelled events, commands and
 * blank messages are ignored, and so are messages the bridge itself injected or echoed. A message
 * the Minecraft chat filter rejects is cancelled, and the sender gets an optional notice. Every
 * other message passes through unchanged.
 */
package dev.ua.leavepulse.verified.bungee;

import dev.ua.leavepulse.verified.bridge.DiscordBridgeState;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public final class BungeePlayerListener implements Listener {
    private final DiscordBridgeState bridgeState;

    public BungeePlayerListener(DiscordBridgeState bridgeState) {
        this.bridgeState = bridgeState;
    }

    @EventHandler
    public void onChat(ChatEvent event) {
        if (event == null || event.isCancelled() || event.isCommand()) {
            return;
        }
        if (!(event.getSender() instanceof ProxiedPlayer player) || bridgeState == null) {
            return;
        }
        String message = event.getMessage();
        if (message == null || message.isBlank()) {
            return;
        }
        // Matches the UUID and text that the gateway handler marked before spoofing, so chat
        // replayed from Discord is not filtered again.
        if (bridgeState.loopGuard().shouldSuppress(player.getUniqueId(), message)) {
            return;
        }
        // The UUID is passed as a string here, unlike the loop guard check, which takes the UUID
        // itself.
        if (bridgeState.shouldSuppressMcToDiscordEcho(player.getUniqueId().toString(), message)) {
            return;
        }
        if (bridgeState.shouldBlockMinecraftChat(message)) {
            event.setCancelled(true);
            String blockMessage = bridgeState.minecraftChatFilterBlockMessage();
            // With a null or blank block message the chat is still cancelled, just silently; the
            // text may contain legacy color codes.
            if (blockMessage != null && !blockMessage.isBlank()) {
                player.sendMessage(TextComponent.fromLegacyText(blockMessage));
            }
        }
    }
}
