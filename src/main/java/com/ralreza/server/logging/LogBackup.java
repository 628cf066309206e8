package com.ralreza.server.logging;

import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.management.ConfigurationManagerException;
import com.ralreza.server.repository.BackupManager;
import com.ralreza.server.repository.BackupPolicy;
import com.ralreza.server.repository.BackupTask;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.FtpUtils;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Provides methods for performing backups of archived log files. Archived log files may be backed up to the system's database, an FTP server, an SFTP
 * server, or Amazon S3 depending upon the backup policy selected in the server's logging configuration.
 *
 */
public final class LogBackup {

    /**
     * The logger is fetched when the class is initialized, so LoggingManager must be usable before
     * LogBackup is first loaded.
     */
    protected static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();


    /**
     * Prevent instantiation.
     */
    private LogBackup() {
    }

    /**
     * Copies the given archived log file to the configured backup location.
     *
     * @param fis                   file input stream for the file
     * @param logName               name of the log
     * @param compressionApplied    <code>true</code> if the file is to be compressed before being backed up
     * @param possibleLogEntryCount the possible number of entries in the file
     */
    public static void backupLogFile(InputStream fis, String logName, boolean compressionApplied, long possibleLogEntryCount) {
        // The backup policy is resolved on every call, so configuration changes take effect for
        // the next file.
        backupLogFileQuietly(fis, logName, compressionApplied, possibleLogEntryCount, getConfiguredBackupPolicy());
    }

    /**
     * Copies the given archived log file to the given backup policy location, logging any failure instead of throwing it.
     *
     * @param fis                   file input stream for the file
     * @param logName               name of the log
     * @param compressionApplied    <code>true</code> if the file is to be compressed before being backed up
     * @param possibleLogEntryCount the possible number of entries in the file
     * @param policy                policy to use to backup the file
     */
    static void backupLogFileQuietly(InputStream fis, String logName, boolean compressionApplied, long possibleLogEntryCount, BackupPolicy policy) {
        // Catching Throwable means no backup failure ever reaches the caller. The only trace is
        // the severe log entry.
        try {
            copyToBackup(fis, logName, compressionApplied, possibleLogEntryCount, policy);
        } catch (Throwable throwable) {
            logger.severe("BACKUP_TASK_ERROR_BACKUP_LOG_FILE", logName, throwable);
        }
    }

    /**
     * Copies the given archived log file to the given backup policy location, compressing it first through a temporary file if requested.
     *
     * @param fis                   file input stream for the file
     * @param logName               name of the log
     * @param compressionApplied    <code>true</code> if the file is to be compressed before being backed up
     * @param possibleLogEntryCount the possible number of entries in the file
     * @param policy                policy to use to backup the file
     */
    private static void copyToBackup(InputStream fis, String logName, boolean compressionApplied, long possibleLogEntryCount, BackupPolicy policy) throws IOException, DatabaseException, ConfigurationManagerException, AbortException, PolicyNotFoundException, ConstraintException, LowMemoryException {
        // With compression, the backup name gains the configured extension. For example,
        // "sys_audit.log" becomes "sys_audit.log.zip" or "sys_audit.log.gz".
        String backupName = logName;
        if (compressionApplied) {
            backupName += getCompressionExtension();
            File logFile = new File(FileUtils2.TEMP_DIR, backupName);
            // The compressed temporary file's length replaces possibleLogEntryCount as the size
            // passed on.
            try (InputStream compressed = writeCompressedTemp(fis, backupName, logFile)) {

                backupLogFile(policy, backupName, compressed, logFile.length());
            } finally {
                // Runs after try-with-resources has closed the compressed stream, so the temporary file is no
                // longer open when it is deleted.
                Files.deleteIfExists(logFile.toPath());
            }
        } else {
            // On this path the method takes ownership of fis and closes it.
            try (InputStream in = fis) {
                backupLogFile(policy, logName, in, possibleLogEntryCount);
            }
        }
        // Reached only when no exception was thrown, including for a target that uploads nothing.
        logger.info("BACKUP_TASK_BACKUP_LOG_FILE_SUCCESSFUL", backupName);
    }

    /**
     * Copies the given archived log file to the given backup policy location.
     *
     * @param policy                policy to use to backup the file
     * @param logName               name of the log
     * @param fis                   file input stream for the file
     * @param possibleLogEntryCount the possible number of entries in the file
     */
    private static void backupLogFile(BackupPolicy policy, String logName, InputStream fis, long possibleLogEntryCount) throws IOException, DatabaseException, ConfigurationManagerException, AbortException, PolicyNotFoundException, ConstraintException, LowMemoryException {
        BackupPolicy.Target target = policy.getTarget();
        switch (target) {
            case FTP_SERVER:
                FtpUtils.uploadFile("ftp", policy, fis, logName);
                break;
            case DATABASE:
                backupToDatabase(policy, fis, logName, possibleLogEntryCount);
                break;
            case SFTP_SERVER:
                BackupTask.uploadToSftp(policy, fis, logName);
                break;
            case AMAZON_S3:
                BackupTask.uploadToS3(policy, fis, logName);
                break;
            // Any other target uploads nothing and returns normally.
            default:
                break;
        }
    }

    /**
     * Returns the backup policy configured for the server's logging configuration.
     *
     * @return the configured backup policy
     */
    public static BackupPolicy getConfiguredBackupPolicy() {
        final LoggingConfiguration configuration = LoggingManager.getInstance().getLoggingConfiguration();
        return BackupManager.getInstance().getBackupPolicy(configuration.getBackupPolicy());
    }

    /**
     * Copies the given archived log file to the configured database.
     *
     * @param policy                policy to use to backup the file
     * @param fis                   file input stream for the file
     * @param logName               name of the log
     * @param possibleLogEntryCount the possible number of entries in the file
     */
    private static void backupToDatabase(BackupPolicy policy, InputStream fis, String logName, long possibleLogEntryCount) throws DatabaseException {
        final String referenceName = policy.getDatabasePolicy();
        DatabasePolicy provider = DatabaseManager.getInstance().getDatabasePolicy(referenceName);
        // A backup policy naming an unknown database policy is reported as a DatabaseException
        // with a localized message.
        if (provider == null) {
            throw new DatabaseException(ResourceBundleWrapper.LOGGING.getString("BACKUP_TASK_NO_DATA_SOURCE_CONFIGURE"));
        }
        createDatabaseTask(logName, fis, provider, (int) possibleLogEntryCount);
    }

    /**
     * Writes the given log file contents to the specified log file.
     *
     * @param fis           file input stream for the file
     * @param backupName    name of the log backup file
     * @param logFile        the log file
     * @return an InputStream pointing to the backupFile
     * @throws IOException          if there is any problem reading from or writing to the file
     */
    private static InputStream writeCompressedTemp(InputStream fis, String backupName, File logFile) throws IOException {
        // Order matters: copy, flush, then finishCompression writes the archive trailer. The input
        // stream opened below is only read after this method returns, and by then closing os has
        // pushed the remaining buffered bytes to the file.
        try (final OutputStream os = wrapCompressedStream(backupName, new BufferedOutputStream(Files.newOutputStream(logFile.toPath())))) {
            StreamUtils.copy(fis, os);
            os.flush();
            LogBackup.finishCompression(os);
            return new BufferedInputStream(Files.newInputStream(logFile.toPath()));
        }
    }

    /**
     * Terminates the specified compression stream (if needed)
     *
     * @param os the output stream to terminate
     */
    public static void finishCompression(final OutputStream os) throws IOException {
        // Only streams created by wrapCompressedStream are expected here. Any stream that is not a
        // ZipOutputStream is cast to GZIPOutputStream, and the cast throws ClassCastException for
        // other types.
        if (os instanceof ZipOutputStream) {
            ZipOutputStream zos = (ZipOutputStream) os;
            // The open entry must be closed before finish writes the ZIP central directory.
            zos.closeEntry();
            zos.finish();
        } else {
            ((GZIPOutputStream) os).finish();
        }
    }

    /**
     * Creates a new backup task for copying a log file to the database.
     *
     * @param backupName            original name of the log
     * @param fis                   file input stream for the file
     * @param provider              database provider to use to connect to the database
     * @param possibleLogEntryCount possible number of log entries
     */
    public static DatabaseBackupTask createDatabaseTask(String backupName, InputStream fis, DatabasePolicy provider, int possibleLogEntryCount) throws DatabaseException {
        // The processor runs synchronously within this call and consumes fis before the task is
        // returned.
        DatabaseBackupTask task = new DatabaseBackupTask();
        DatabaseBackupProcessor p = new DatabaseBackupProcessor();
        task.setProcessor(p);
        task.setReferenceName(provider.getReferenceName());
        task.setBackupName(backupName);
        // The log name is derived from backupName, so backupName must identify a known log type.
        task.setLogName(LogUtils.logTypeOf(backupName).getLogName());
        task.setInputStream(fis);
        task.setEntryCount(possibleLogEntryCount);
        p.insert(task, ProcessState.DEFAULT);
        return task;
    }

    /**
     * Returns an output stream that will compress the incoming data using ZIP or GZIP compression. The compression type is determined by the logging
     * configuration.
     *
     * @param backupFileName name for file within archive
     * @param fos            output stream to write to
     * @return output stream to write incoming data to
     * @throws IOException if there is any problem creating the stream
     */
    public static OutputStream wrapCompressedStream(String backupFileName, OutputStream fos) throws IOException {
        LoggingConfiguration config = LoggingManager.getInstance().getLoggingConfiguration();
        if (LoggingConfiguration.CompressionType.ZIP == config.getCompressionType()) {
            ZipOutputStream zos = new ZipOutputStream(fos);
            // The entry name drops the last extension. For example, "sys_audit.log.zip" holds the
            // entry "sys_audit.log". backupFileName must contain a '.', or substring(0, -1)
            // throws; copyToBackup guarantees this by appending the extension first.
            ZipEntry zipEntry = new ZipEntry(backupFileName.substring(0, backupFileName.lastIndexOf('.')));
            zos.putNextEntry(zipEntry);
            zos.setMethod(ZipOutputStream.DEFLATED);

            return zos;
        } else {
            return new GZIPOutputStream(fos);
        }
    }

    /**
     * Returns the file extension used for compressed files logging configuration.
     *
     * @return compression extension used for logging configuration
     */
    public static String getCompressionExtension() {
        // Any type other than ZIP yields ".gz", matching the GZIP branch in wrapCompressedStream.
        LoggingConfiguration config = LoggingManager.getInstance().getLoggingConfiguration();
        if (config.getCompressionType() == LoggingConfiguration.CompressionType.ZIP) {
            return ".zip";
        } else {
            return ".gz";
        }
    }

    /**
     * Returns the backup name of the given file, prefixed with the system name.
     *
     * @param logFile the archived log file
     * @return the backup name
     */
    public static String buildBackupName(File logFile) {
        // For example, system name "node1" and file "audit_x.log.gz" give "node1_audit_x.log.gz".
        String systemName = SystemUtil.getSystemName();
        return systemName + "_" + logFile.getName();
    }
}
