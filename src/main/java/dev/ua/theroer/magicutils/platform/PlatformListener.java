package dev.ua.theroer.magicutils.platform;

/** Player events a platform hands to its subscribers; every method is a no-op by default. */
public interface PlatformListener {
    default void onJoin(Audience player) {
    }

    default void onQuit(Audience player) {
    }

    default void onChat(Audience player, String message) {
    }
}
