/*
 * Kicks a player right after login when the maintenance controller says that player should be
 * blocked. The kick uses the controller's current kick message.
 */
package dev.ua.leavepulse.verified.bungee;

import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public final class BungeeMaintenanceListener implements Listener {
    private final BungeeMaintenanceController maintenanceController;

    public BungeeMaintenanceListener(BungeeMaintenanceController maintenanceController) {
        this.maintenanceController = maintenanceController;
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        if (event == null || event.getPlayer() == null || maintenanceController == null) {
            return;
        }
        // The block decision, including who is allowed through, belongs entirely to the
        // controller.
        if (!maintenanceController.shouldBlock(event.getPlayer())) {
            return;
        }
        event.getPlayer().disconnect(maintenanceController.currentKickMessage());
    }
}
