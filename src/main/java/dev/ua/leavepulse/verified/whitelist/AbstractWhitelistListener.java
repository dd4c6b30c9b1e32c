/*
 * Applies the whitelist decision to a platform's players of type P. refused() asks the service for
 * access and treats a player as refused only when access is denied and the subclass enforces the
 * whitelist's scope. The mode then picks the action. Only "restrict", in any case, notifies the
 * player and blocks chat; any other mode, including null, disconnects. Subclasses supply the
 * player id and name, the scope check and the platform's disconnect and notify actions.
 */
package dev.ua.leavepulse.verified.whitelist;

import dev.ua.leavepulse.verified.config.VerifiedConfig;

import java.util.UUID;

/** Enforces the whitelist: kick mode disconnects unlisted players, restrict mode blocks their chat. */
public abstract class AbstractWhitelistListener<P> {
    private final WhitelistService whitelistService;
    private final VerifiedConfig config;

    protected AbstractWhitelistListener(WhitelistService whitelistService, VerifiedConfig config) {
        this.whitelistService = whitelistService;
        this.config = config;
    }

    public void handleJoinKick(P player) {
        WhitelistAccessState state = refused(player);
        if (state == null) {
            return;
        }
        // On join, restrict mode keeps the player online and only notifies them.
        if (isRestrictMode(state)) {
            notifyRestricted(player, state);
        } else {
            disconnect(player, state);
        }
    }

    public boolean handleChatRestriction(P player) {
        WhitelistAccessState state = refused(player);
        // Returns true only after notifying a refused player in restrict mode; players who are
        // allowed, or unlisted in kick mode, get false.
        if (state == null || !isRestrictMode(state)) {
            return false;
        }
        notifyRestricted(player, state);
        return true;
    }

    /**
     * Re-checks players already online, for example after the whitelist changes. Only non-restrict
     * refusals are disconnected; restrict-mode players are not re-notified here.
     */
    public void reconcileOnlinePlayers(Iterable<? extends P> players) {
        for (P player : players) {
            WhitelistAccessState state = refused(player);
            if (state != null && !isRestrictMode(state)) {
                disconnect(player, state);
            }
        }
    }

    public String kickMessage(WhitelistAccessState state) {
        return colour(config.getWhitelist().getKickMessage());
    }

    public String restrictMessage(WhitelistAccessState state) {
        return colour(config.getWhitelist().getRestrictMessage());
    }

    protected abstract boolean isScopeEnforced(String scopeType);

    protected abstract UUID playerId(P player);

    protected abstract String playerName(P player);

    protected abstract void disconnect(P player, WhitelistAccessState accessState);

    protected abstract void notifyRestricted(P player, WhitelistAccessState accessState);

    private WhitelistAccessState refused(P player) {
        WhitelistAccessState state = whitelistService.access(playerId(player), playerName(player));
        // Returns null for an allowed player or an unenforced scope, so each caller needs only a
        // null check to decide.
        return state.allowed() || !isScopeEnforced(state.scopeType()) ? null : state;
    }

    private static boolean isRestrictMode(WhitelistAccessState state) {
        return "restrict".equalsIgnoreCase(state.mode());
    }

    private static String colour(String text) {
        // Turns "&" followed by a legacy colour or format code into "§" plus that code: "&cNo
        // entry" becomes "§cNo entry". An "&" before any other character is left as is.
        return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
    }
}
