package dev.ua.leavepulse.verified.whitelist;

/** Whether a player may stay, and the mode and scope of the whitelist that decided it. */
public record WhitelistAccessState(boolean allowed, String mode, String scopeType) {
}
