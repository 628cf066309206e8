package com.ralreza.server.process.wsdl;

import com.ralreza.util.DeepObjects;

import java.util.logging.Level;

/**
 * Log record whose equality and hash code depend on its message only.
 */
class LogRecord extends java.util.logging.LogRecord {
    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param level     Level associated with this record.
     * @param msg       The log message.
     */
    public LogRecord(Level level, String msg) {
        super(level, msg);
    }

    @Override
    public final boolean equals(Object o) {
        boolean equal = false;

        // Level is ignored: records with the same message are equal whatever their level.
        if(o instanceof LogRecord) {
            equal = ((LogRecord) o).getMessage().equals(getMessage());
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // The hash depends on the message only, matching equals.
        return DeepObjects.hashObject(getMessage());
    }
}
