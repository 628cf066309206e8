/*
 * Never rejects a record. Its only effect is that each FSLogRecord goes through the manager given
 * at construction, not LoggingManager.getInstance(), before the handler writes it.
 */
package com.ralreza.server.logging.logfilter;

import com.ralreza.server.logging.FSLogRecord;
import com.ralreza.server.logging.LoggingManager;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * Filter of the audit, access and AI log files: the handler's level decides, and the record is
 * obfuscated by the logging configuration or its policy before it is written.
 */
public class LoggingManagerFilter implements Filter {

    private final LoggingManager manager;

    public LoggingManagerFilter(LoggingManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean isLoggable(LogRecord record) {
        if (record instanceof FSLogRecord) {
            manager.obfuscateRecord((FSLogRecord) record);
        }
        // Level checks are left to the handler, so every record passes here.
        return true;
    }
}
