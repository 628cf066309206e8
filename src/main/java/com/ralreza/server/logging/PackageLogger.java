/*
 * Bridges log4j into the server's java.util.logging system log. log4j calls append for each event.
 * The event is kept only if its logger lies in the package; its level is then mapped to a JUL
 * level and it is logged through LoggingManager's system logger, with any throwable attached. No
 * layout is needed, because the rendered message is passed on unchanged.
 */
package com.ralreza.server.logging;

import java.util.logging.Level;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log4j appender that copies the events of one package of an outside library into the
 * server's system log, each under the given message key with the event text as its parameter.
 */
public class PackageLogger extends AppenderSkeleton {

    private final String messageKey;
    private final String packagePrefix;

    /**
     * @param name the appender's name
     * @param messageKey the message key the events are logged under
     * @param packagePrefix the package whose events are copied
     */
    public PackageLogger(String name, String messageKey, String packagePrefix) {
        setName(name);
        this.messageKey = messageKey;
        this.packagePrefix = packagePrefix;
    }

    @Override
    protected void append(LoggingEvent event) {
        // Events from other loggers, or with no logger name, are dropped. The check is a plain
        // prefix match, so "org.x" also matches "org.xy".
        if (event.getLoggerName() == null || !event.getLoggerName().startsWith(packagePrefix)) {
            return;
        }
        Level level;
        // Thresholds are tested from the highest down. ERROR and FATAL become SEVERE, WARN becomes
        // WARNING, INFO stays INFO, and DEBUG or lower becomes FINE.
        if (event.getLevel().isGreaterOrEqual(Priority.ERROR)) {
            level = Level.SEVERE;
        } else if (event.getLevel().isGreaterOrEqual(Priority.WARN)) {
            level = Level.WARNING;
        } else if (event.getLevel().isGreaterOrEqual(Priority.INFO)) {
            level = Level.INFO;
        } else {
            level = Level.FINE;
        }
        String text = event.getRenderedMessage();
        if (event.getThrowableInformation() != null) {
            LoggingManager.getInstance().getSystemLogger().log(level, messageKey, text,
                    event.getThrowableInformation().getThrowable());
        } else {
            LoggingManager.getInstance().getSystemLogger().log(level, messageKey, text);
        }
    }

    @Override
    public void close() {
        // Only marks the appender closed, since it holds nothing of its own to release.
        closed = true;
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }
}
