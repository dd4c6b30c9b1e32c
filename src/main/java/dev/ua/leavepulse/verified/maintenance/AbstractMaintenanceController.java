/*
 * Keeps the maintenance on/off state and the kick message for a platform with player type P and
 * message type M. enable() switches maintenance on and at once disconnects online players who lack
 * BYPASS_PERMISSION. shouldBlock() lets join handlers apply the same rule to later arrivals. A
 * custom message set by enable() overrides the default until disable(). The default is
 * pre-rendered by updateDefaultMessage(), while a custom one is rendered on every
 * currentKickMessage() call.
 */
package dev.ua.leavepulse.verified.maintenance;

import dev.ua.theroer.magicutils.platform.Audience;
import dev.ua.theroer.magicutils.platform.Platform;

/** Maintenance mode: while it is on, players without the bypass permission are kicked and refused. */
public abstract class AbstractMaintenanceController<P, M> {
    public static final String BYPASS_PERMISSION = "leavepulse.maintenance.bypass";

    private final Platform platform;
    private volatile M defaultMessage;
    /**
     * Starts as "", so currentMessageText() returns "" until updateDefaultMessage() runs, even
     * though a default kick message was given to the constructor.
     */
    private volatile String defaultText = "";
    private volatile String customText;
    private volatile boolean enabled;

    protected AbstractMaintenanceController(Platform platform, M defaultMessage) {
        this.platform = platform;
        this.defaultMessage = defaultMessage;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** A null or blank message keeps the default one. */
    public void enable(String message) {
        customText = message != null && !message.isBlank() ? message : null;
        // enabled must be set before the loop: shouldBlock() returns false while it is off, so
        // with the steps reversed nobody would be kicked.
        enabled = true;
        M kick = currentKickMessage();
        for (P player : onlinePlayers()) {
            if (shouldBlock(player)) {
                disconnect(player, kick);
            }
        }
    }

    public void disable() {
        // Only clears the state; players kicked earlier are not told or brought back.
        enabled = false;
        customText = null;
    }

    public boolean shouldBlock(P player) {
        if (!enabled) {
            return false;
        }
        Audience audience = platform.audience(player);
        // A player with no resolvable audience cannot be checked for the bypass, so it is blocked.
        return audience == null || !audience.hasPermission(BYPASS_PERMISSION);
    }

    public M currentKickMessage() {
        String custom = customText;
        return custom != null ? renderMessage(custom) : defaultMessage;
    }

    public String currentMessageText() {
        String custom = customText;
        return custom != null ? custom : defaultText;
    }

    public void updateDefaultMessage(String message) {
        defaultText = message;
        defaultMessage = renderMessage(message);
    }

    protected abstract M renderMessage(String message);

    protected abstract Iterable<P> onlinePlayers();

    protected abstract void disconnect(P player, M message);
}
