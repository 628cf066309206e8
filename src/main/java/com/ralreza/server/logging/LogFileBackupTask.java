package com.ralreza.server.logging;

import com.ralreza.util.FileUtils2;

import java.io.BufferedInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.TimerTask;

/**
 * Task that archives a log file.
 */
public class LogFileBackupTask extends TimerTask {
	private final File file;

	/**
	 * Constructs the task handler.
	 *
	 * @param file The current file to be backed up.
	 */
	public LogFileBackupTask(final File file) {
		this.file = file;
	}


	/**
	 * Obtained once, when the class is initialized.
	 */
	private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

	/**
	 * Opens the log file, archives the document, then deletes the file.
	 */
	@Override
	public void run() {
		boolean backedUp = false;
		// The file is wrapped with a closing footer before archiving. The length passed is the
		// size on disk, not the size of the wrapped stream.
		try (final BufferedInputStream logInputStream = new BufferedInputStream(LogFileReader.wrapXmlDocumentWithFooter(Files.newInputStream(file.toPath())))) {
			LogBackup.backupLogFile(logInputStream, file.getName(), true, this.file.length());
			backedUp = true;
		} catch (final Exception e) {
			// The exception itself is dropped. The file is kept, since it was not archived.
			logger.warning("BACKUP_TASK_ERROR_BACKUP_LOG_FILE", file.getName());
		} finally {
			// wipe the contents before deleting
			try {
				if (backedUp && this.file.exists()) {
					// Truncating first leaves the file empty even if the delete fails. The result
					// of delete is ignored.
					FileUtils2.writeBytes(file, new byte[] {}, false);
					this.file.delete();
				}
			} catch (final Exception e) {
			}
		}
	}


	/**
	 * Deletes the files of the given folder that are accepted by the filter built from the given arguments.
	 * @param folder     The directory whose files are to be cleaned up
	 * @param dateLinked Passed to the file filter
	 * @param fileType   The type of file to consider
	 */
	public static synchronized void deleteMatchingFiles(final File folder, final boolean dateLinked, final String fileType) {
		// listFiles returns null when the folder is not a readable directory. Deletion is
		// synchronized on the class.
		final File[] list = folder.listFiles(new BackupFileFilter(dateLinked, fileType));
        if (list != null) {
            for (final File f : list) {
                if (f.exists()) {
                    f.delete();
                }
            }
        }
	}


}
