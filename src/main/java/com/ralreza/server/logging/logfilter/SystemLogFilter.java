/*
 * Leaves the decision on server records to the singleton's publishIfEnabled and lets records of
 * any other type through unchecked.
 */
package com.ralreza.server.logging.logfilter;

import com.ralreza.server.logging.FSLogRecord;
import com.ralreza.server.logging.LoggingManager;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * Filter of the system log file: a record passes when its level reaches the level of its policy
 * or of the system log and the message code and regex filters let it through
 * (LoggingManager.publishIfEnabled).
 */
public class SystemLogFilter implements Filter {

    @Override
    public boolean isLoggable(LogRecord record) {
        if (record instanceof FSLogRecord) {
            return LoggingManager.getInstance().publishIfEnabled((FSLogRecord) record);
        }
        // Records that are not FSLogRecord pass unchanged, so outside records reach the system log
        // file subject only to the handler's level.
        return true;
    }
}
