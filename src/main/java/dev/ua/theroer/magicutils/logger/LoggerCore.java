package dev.ua.theroer.magicutils.logger;

import dev.ua.theroer.magicutils.lang.Messages;

import java.util.logging.Logger;

/** The runtime's logger; once bound to a message table, a line that is a known key logs its text. */
public final class LoggerCore {
    private final Logger logger;
    private volatile Messages messages;

    public LoggerCore(Logger logger) {
        this.logger = logger;
    }

    public void bindMessages(Messages messages) {
        this.messages = messages;
    }

    public void info(String line) {
        logger.info(text(line));
    }

    public void warn(String line) {
        logger.warning(text(line));
    }

    public void debug(String line) {
        logger.fine(text(line));
    }

    private String text(String line) {
        Messages bound = messages;
        return bound != null ? bound.raw(line) : line;
    }
}
