/*
 * Walks the directory of every log type. Each file with the .xml suffix whose name holds a date
 * other than today is handed to archiveLogFile from LogArchiveTask.
 */
package com.ralreza.server.logging;

import com.ralreza.server.XmlServer;
import com.ralreza.util.DateUtils;

import java.io.File;
import java.util.Date;

/**
 * Runs once after start: archives the plain log files of earlier days that were left behind,
 * for example by a server that was down at midnight.
 */
class StartupTask extends LogArchiveTask {

    @Override
    public void run() {
        LoggingManager loggingManager = LoggingManager.getInstance();
        for (LogType logType : LogType.values()) {
            File[] files = new File(logType.getLoggingDir(XmlServer.getBaseDirectory())).listFiles();
            // listFiles returns null when the directory is missing or cannot be read, and that
            // type is then skipped.
            if (files == null) {
                continue;
            }
            for (File file : files) {
                Date date = LoggingManager.parseLogFileDate(file.getName());
                // Files that are already compressed and today's live file are left alone. Files
                // whose names hold no date are never archived.
                if (file.getName().endsWith("." + LoggingManager.xmlSuffix) && date != null
                        && !DateUtils.isToday(date)) {
                    archiveLogFile(loggingManager, file);
                }
            }
        }
    }
}
