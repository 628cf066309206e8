/*
 * Decides, on each run, whether to reschedule the logging tasks or to rotate and archive every log
 * type now. It compares the date parsed from the audit handler's open file with the date in the
 * audit file name that LoggingManager reports as current. It reschedules when the dates match. It
 * also reschedules when they differ and the time left until tomorrow is under the rotation period.
 * Otherwise it rotates each type. Both paths end by clearing the reader cache and reapplying the
 * configured levels.
 */
package com.ralreza.server.logging;

import com.ralreza.util.DateHelper;

import java.io.File;
import java.util.Date;

public class LogRotationTask extends LogArchiveTask {

    @Override
    public void run() {
        LoggingManager logger = LoggingManager.getInstance();
        LoggingConfiguration loggingConfig = logger.getLoggingConfiguration();

        String systemLogName = LoggingManager.getCurrentLogFileName(LogType.AUDIT);
        Date currentFileDate = LoggingManager.parseLogFileDate(systemLogName);

        LogFile systemLoggerFile = logger.getLogHandler(LogType.AUDIT);
        File systemLogFile = (null == systemLoggerFile) ? null : systemLoggerFile.getFile();
        Date systemLogDate = (null == systemLogFile) ? null : LoggingManager.parseLogFileDate(systemLogFile.getName());

        boolean shouldScheduleTasks = false;
        final Date now = new Date();

        // A missing handler or file leaves systemLogDate null, and that counts as a date mismatch.
        if ((null == systemLogDate) || (!systemLogDate.equals(currentFileDate))) {
            long millisUntilTomorrow = DateHelper.tomorrow().getTime() - now.getTime();
            long threshold = LoggingManager.rotationPeriodMillis;
            if (millisUntilTomorrow < threshold) {
                shouldScheduleTasks = true;
            }
        } else {
            shouldScheduleTasks = true;
        }

        if (shouldScheduleTasks) {
            logger.scheduleTasks();
        } else {
            for (LogType logType : LogType.values()) {

                rotateAndArchive(logger, logType);

                LogFile logFile = logger.getLogHandler(logType);
                if (null != logFile) {
                    logFile.getFileName();
                }
            }
        }

        // Runs after either branch, so readers and level settings are refreshed whether or not
        // rotation happened.
        LogFileReader.clearCache();
        logger.updateLevels(loggingConfig);
    }

}
