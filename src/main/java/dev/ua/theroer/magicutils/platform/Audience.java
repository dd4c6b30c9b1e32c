package dev.ua.theroer.magicutils.platform;

import java.util.UUID;

import net.kyori.adventure.text.Component;

/** A player or console that receives messages and holds permissions. */
public interface Audience {
    void send(Component message);

    /** Null for the console and other non-player senders. */
    UUID id();

    String name();

    boolean hasPermission(String permission);
}
