/*
 * Routes the records of an outside library's java.util.logging logger into the server's system
 * log. Each record is formatted to plain text, then logged at its own level under the fixed
 * message key with that text as parameter, along with any exception. Nothing is buffered, so flush
 * and close have no work.
 */
package com.ralreza.server.logging;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * A java.util.logging handler for the logger of an outside library: each record it gets is
 * logged to the server's system log at the record's level, under the given message key with the
 * record's text as its parameter.
 */
public class ForeignLogHandler extends Handler {

    private final String messageKey;

    /**
     * @param messageKey the message key the records are logged under
     */
    public ForeignLogHandler(String messageKey) {
        this.messageKey = messageKey;
    }

    @Override
    public void publish(LogRecord record) {
        // isLoggable applies this handler's own level and filter before anything reaches the
        // system logger.
        if (record == null || !isLoggable(record)) {
            return;
        }
        // formatMessage localizes the message and fills in its parameters; a SimpleFormatter is
        // used only for that when no formatter was set.
        String text = getFormatter() == null ? new java.util.logging.SimpleFormatter().formatMessage(record)
                : getFormatter().formatMessage(record);
        TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
        // The exception is passed on separately so it is logged with the record rather than lost
        // in the text.
        if (record.getThrown() != null) {
            logger.log(record.getLevel(), messageKey, text, record.getThrown());
        } else {
            logger.log(record.getLevel(), messageKey, text);
        }
    }

    /**
     * Records go straight to the system logger, which owns any buffering and file handling.
     */
    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
