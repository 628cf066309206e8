/*
 * Rotates and archives log files for scheduled subclasses. rotateAndArchive closes the active log
 * of one type, opens a replacement, then passes the closed file to archiveLogFile. That method
 * signs the file when a key pair alias is configured and memory can be reserved, compresses it to
 * ZIP or GZIP, deletes the original and, if backups are enabled, sends the archive to LogBackup. A
 * signing failure is only logged, so the file is still archived unsigned.
 */
package com.ralreza.server.logging;

import com.ralreza.server.XmlServer;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.MemoryHandler;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimerTask;

/**
 * Base class for all log archive tasks.
 *
 */
public abstract class LogArchiveTask extends TimerTask {
    /**
     * The file length divided by this estimates the entry count, which is reserved in kilobytes;
     * for example, a 2,000,000-byte file gives 100,000.
     */
    private static final int LENGTH_DIVISOR = 20;
    public static final int ONE_KILOBYTE = (int) BinaryDataUnit.KILOBYTES.toBytes(1);

    /**
     * Rotates the active log file of the given type and archives the file based on the logging configuration.
     *
     * @param loggingManager Logging manager to use to rotate the log
     * @param logType        type of log file to archive
     */
    protected void rotateAndArchive(LoggingManager loggingManager, LogType logType) {
        LogFile logFile = loggingManager.getLogHandler(logType);
        File toArchive = logFile.getFile();

        // Flushing before closing puts all buffered entries into the file that is about to be
        // archived.
        logFile.flush();
        logFile.close();

        // The replacement log is opened before compression starts, so logging of this type resumes
        // without waiting for archiving.
        loggingManager.openLogHandler(XmlServer.getBaseDirectory(), logType);

        archiveLogFile(loggingManager, toArchive);
    }

    /**
     * Archives the given log file based on the configuration.
     *
     * @param loggingManager Logging manager to use to archive the log
     * @param fileToArchive  the file to archive
     */
    protected void archiveLogFile(LoggingManager loggingManager, File fileToArchive) {
        LoggingConfiguration config = loggingManager.getLoggingConfiguration();

        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);

        String logName = FileUtils2.getNameWithoutExtension(fileToArchive);
        // The part of the name before the first underscore is the log type; for a name like
        // audit_X it is audit.
        int idx = logName.indexOf("_");
        Object[] logTypeDatePair = {logName.substring(0, idx), df.format(LoggingManager.parseLogFileDate(fileToArchive.getName()))};

        TypedLogger logger = loggingManager.getSystemLogger();
        boolean isSigned = false;
        long possibleLogEntryCount = fileToArchive.length() / LENGTH_DIVISOR;
        MemoryHandler mh = SystemUtil.getSystemMemoryInfo();
        // A true result lets signing proceed and is the only case that is released in the finally
        // block.
        boolean possibleMemoryExceeded = mh.tryReserve("logging", possibleLogEntryCount, BinaryDataUnit.KILOBYTES);
        try {
            if (!StringUtils.isEmpty((CharSequence) config.getKeyPairAlias())) {
                if (possibleMemoryExceeded) {
                    LogSigner.signFile(fileToArchive);
                    logger.info("LM_SUCCEEDED_TO_SIGN_LOG", logTypeDatePair);
                    isSigned = true;
                } else {
                    // Thrown so the out-of-memory case reaches the same severe log as a signing
                    // failure.
                    throw new Exception(ResourceBundleWrapper.LOGGING.getString("LM_NO_MEMORY"));
                }
            }
        } catch (Exception e) {
            logger.severe("LM_FAILED_TO_SIGN_LOG", logTypeDatePair, e);
        } finally {
            if (possibleMemoryExceeded) {
                mh.release("logging", possibleLogEntryCount, BinaryDataUnit.KILOBYTES);
            }
        }

        try {
            final FileInputStream fis = new FileInputStream(fileToArchive);
            InputStream in;
            // A signed file was already rewritten by LogSigner as a footer-wrapped, complete XML
            // document; an unsigned one gets its footer while it is being read.
            if (isSigned) {
                in = fis;
            } else {
                in = LogFileReader.wrapXmlDocumentWithFooter(fis);
            }

            File archiveFile;
            if (config.getCompressionType() == LoggingConfiguration.CompressionType.ZIP) {
                archiveFile = FileUtils2.zipToFile(fileToArchive, in);
            } else {
                archiveFile = FileUtils2.gzipToFile(fileToArchive, in);
            }
            fileToArchive.delete();
            LogFileBackupTask.deleteMatchingFiles(fileToArchive.getParentFile(), false, null);
            logger.info("LM_SUCCEEDED_TO_ARCHIVE_LOG", logTypeDatePair);

            // Runs only after compression succeeds, because an IOException skips straight to the
            // catch.
            backupArchivedLog(config, logger, archiveFile);
        } catch (IOException e) {
            logger.severe("LM_FAILED_TO_COMPRESSED_LOG", logTypeDatePair, e);
        }
    }

    private void backupArchivedLog(LoggingConfiguration config, TypedLogger logger, File archiveFile) {
        if (config.isBackupLogs()) {
            String backupName = LogBackup.buildBackupName(archiveFile);
            try (final BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(archiveFile.toPath()))) {
                // Passes false because the archive is already compressed, and passes the file
                // length as the entry-count argument.
                LogBackup.backupLogFile(bis, backupName, false, archiveFile.length());
            } catch (Exception e) {
                logger.warning("BACKUP_TASK_ERROR_BACKUP_LOG_FILE", backupName);
            }
        }
    }

    /**
     * A FileFilter class that accepts lock files dated before the current audit log.
     */
    static class StaleLockFilter implements FileFilter {

        // Need to skip the currently in use log.
        @Override
        public boolean accept(final File file) {
            // The current audit log's date is the cutoff, so the lock of the log in use is kept.
            Date today = LoggingManager.parseLogFileDate(LoggingManager.getCurrentLogFileName(LogType.AUDIT));
            Date fileDate = LoggingManager.parseLogFileDate(file.getName());
            // A name without a parseable date gives null and is rejected.
            return file.getName().endsWith(".lck") && fileDate != null && fileDate.before(today);
        }
    }
}
