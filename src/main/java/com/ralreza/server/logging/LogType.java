/*
 * Maps each log kind to one name, which serves as the logger name, the file prefix and the
 * directory name, and builds the directory paths from it. Paths are joined with the platform
 * separator. For example, SYSTEM under base B is B/logs/system on Unix-like systems.
 */
package com.ralreza.server.logging;

import java.io.File;

/**
 * The kinds of server log. Each type has its own logger name, which is also the prefix of its
 * file names, and its own directory under the logs directory of the base directory.
 */
public enum LogType {
    SYSTEM("system"),
    AUDIT("audit"),
    ACCESS("access"),
    AI("ai");

    /** Directory, relative to the base directory, that holds the log directories. */
    public static final String LOGS_DIR_NAME = "logs";

    private final String logName;

    LogType(String logName) {
        this.logName = logName;
    }

    /**
     * @return the logger name and file name prefix; it holds no underscore, since file names
     *         append "_" and the date to it
     */
    public String getLogName() {
        return logName;
    }

    /**
     * @return the directory of this log type relative to the base directory
     */
    public String getDirectory() {
        // Relative path, for example "logs", the separator and "audit" for AUDIT.
        return LOGS_DIR_NAME + File.separator + logName;
    }

    /**
     * @param baseDirectory the server base directory
     * @return the directory that holds the files of this log type
     */
    public String getLoggingDir(String baseDirectory) {
        // The base directory is prefixed exactly as given, with no check that it exists.
        return baseDirectory + File.separator + getDirectory();
    }

    public boolean isAudit() {
        return this == AUDIT;
    }
}
