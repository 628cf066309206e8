/*
 * Maps a log type, or a log file through its type, to the table that holds its records.
 */
package com.ralreza.server.monitoring;

import com.ralreza.server.logging.LogFileName;
import com.ralreza.server.logging.LogType;

/**
 * The monitoring database tables that hold the records of each log, as {@link LogRecordInsert}
 * fills them: the system and access logs have their own tables, every other log goes to the
 * audit table.
 */
public final class LogTables {
    /**
     * The class has only static methods, so it is never instantiated.
     */
    private LogTables() {
    }

    public static String tableName(LogType type) {
        if (type == LogType.SYSTEM) {
            return "SystemLogs";
        }
        if (type == LogType.ACCESS) {
            return "AccessLogs";
        }
        // Any other type, including null, lands here, because the checks compare references.
        return "AuditLogs";
    }

    public static String tableName(LogFileName logFile) {
        return tableName(logFile.getLogType());
    }
}
