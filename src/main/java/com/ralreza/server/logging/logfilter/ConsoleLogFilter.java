/*
 * Accepts only FSLogRecord instances and hands each one to the shared LoggingManager before
 * accepting it; any other record is rejected. The check therefore changes the record as a side
 * effect.
 */
package com.ralreza.server.logging.logfilter;

import com.ralreza.server.logging.FSLogRecord;
import com.ralreza.server.logging.LoggingManager;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * Filter of the console: only the server's own records are shown (AnsiLogFormatter formats no
 * other), obfuscated like the log files.
 */
public class ConsoleLogFilter implements Filter {

    @Override
    public boolean isLoggable(LogRecord record) {
        if (record instanceof FSLogRecord) {
            LoggingManager.getInstance().obfuscateRecord((FSLogRecord) record);
            return true;
        }
        return false;
    }
}
