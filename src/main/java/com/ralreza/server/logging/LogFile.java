/*
 * Writes formatted records to a single log file and moves the file aside once the text written
 * reaches a size limit. With backups enabled the full file is renamed to the first free ".bak"
 * name and handed to the logging manager; without, numbered copies are shifted so that at most
 * count files remain. The writer, the running size and both settings are guarded by the handler's
 * lock, and every failure goes to the error manager instead of being thrown.
 */
package com.ralreza.server.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Writes formatted records to one log file. When the file grows past its size limit it is moved
 * aside: with backups enabled to "name.bak", which is handed to the logging manager to be backed
 * up and removed, otherwise to "name.1" .. "name.(count-1)", the oldest being dropped; the file is
 * then started again.
 */
public class LogFile extends Handler {

    private final File file;
    private final int count;
    private long fileSizeLimit;
    private boolean backupEnabled;
    private Writer writer;
    private long written;

    /**
     * @param fileName the path of the log file
     * @param limit the size in bytes past which the file is moved aside; 0 or less for no limit
     * @param count the number of files kept when backups are off, the current one included
     * @param append whether records are added to an existing file
     * @throws IOException if the file cannot be opened
     */
    public LogFile(String fileName, long limit, int count, boolean append) throws IOException {
        this.file = new File(fileName);
        this.fileSizeLimit = limit;
        // A count of 0 or less is raised to 1, which keeps only the current file and no numbered
        // copies.
        this.count = Math.max(1, count);
        open(append);
    }

    private void open(boolean append) throws IOException {
        FileOutputStream out = new FileOutputStream(file, append);
        // When appending, the existing length counts toward the limit, so a reopened file that is
        // near full rotates soon.
        written = append ? file.length() : 0;
        String encoding = getEncoding();
        writer = new OutputStreamWriter(out, encoding == null ? Charset.defaultCharset()
                : Charset.forName(encoding));
    }

    @Override
    public synchronized void setEncoding(String encoding) throws java.io.UnsupportedEncodingException {
        super.setEncoding(encoding);
        // Before construction opens the file there is no writer to reopen; afterwards the file is
        // reopened in append mode so the new encoding applies to later records without losing
        // earlier ones.
        if (writer != null) {
            try {
                writer.close();
                open(true);
            } catch (IOException e) {
                reportError(null, e, ErrorManager.OPEN_FAILURE);
            }
        }
    }

    @Override
    public synchronized void publish(LogRecord record) {
        // A closed handler ignores records, since close sets the writer to null.
        if (writer == null || !isLoggable(record)) {
            return;
        }
        String text;
        try {
            text = getFormatter().format(record);
        } catch (Exception e) {
            reportError(null, e, ErrorManager.FORMAT_FAILURE);
            return;
        }
        try {
            writer.write(text);
            // The running size counts the characters of the formatted text as given by length.
            written += text.length();
            // Rotation follows the write that reaches the limit, so a file ends a little past it:
            // with a limit of 1000 and a record of 150 characters at 900, the file holds 1050
            // before it is moved.
            if (fileSizeLimit > 0 && written >= fileSizeLimit) {
                rotate();
            }
        } catch (IOException e) {
            reportError(null, e, ErrorManager.WRITE_FAILURE);
        }
    }

    private void rotate() throws IOException {
        writer.close();
        if (backupEnabled) {
            File backup = new File(file.getPath() + LoggingManager.backupSuffix);
            // Tries "name.bak", then "name.1.bak", "name.2.bak" and so on, stopping at the first
            // name that does not exist or at maxBackups - 1.
            for (int i = 1; backup.exists() && i < LoggingManager.maxBackups; i++) {
                backup = new File(file.getPath() + "." + i + LoggingManager.backupSuffix);
            }
            if (file.renameTo(backup)) {
                LoggingManager.getInstance().scheduleFileTask(backup);
            } else {
                // If the rename fails the file is reopened for appending and the running size
                // stays at or over the limit, so the next record tries rotation again.
                open(true);
                return;
            }
        } else {
            // With count 3: name.2 is deleted and name.1 becomes name.2, then name.1 is deleted
            // and the current file becomes name.1. With count 1 the loop does not run, and the
            // reopen below empties the file.
            for (int i = count - 1; i > 0; i--) {
                File older = new File(file.getPath() + "." + i);
                File newer = i == 1 ? file : new File(file.getPath() + "." + (i - 1));
                older.delete();
                newer.renameTo(older);
            }
        }
        // Opening without append starts an empty file under the original name, and the running
        // size restarts at 0.
        open(false);
    }

    @Override
    public synchronized void flush() {
        if (writer != null) {
            try {
                writer.flush();
            } catch (IOException e) {
                reportError(null, e, ErrorManager.FLUSH_FAILURE);
            }
        }
    }

    @Override
    public synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                reportError(null, e, ErrorManager.CLOSE_FAILURE);
            }
            // Clearing the writer makes later publish, flush and close calls do nothing.
            writer = null;
        }
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return file.getName();
    }

    /**
     * @return the date in the file name, or null when it holds none
     */
    public Date getDate() {
        return LoggingManager.parseLogFileDate(file.getName());
    }

    public synchronized void setFileSizeLimit(long fileSizeLimit) {
        // The new limit applies from the next published record; a value of 0 or less stops
        // rotation.
        this.fileSizeLimit = fileSizeLimit;
    }

    public synchronized void setBackupEnabled(boolean backupEnabled) {
        this.backupEnabled = backupEnabled;
    }
}
