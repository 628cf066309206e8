/*
 * Picks log backup files out of a directory listing for later handling. A file must be a regular
 * file ending in LoggingManager.backupSuffix, may be required to start with a given log name, and,
 * when dateLinked is set, must carry a date in its name that lies before today.
 */
package com.ralreza.server.logging;

import com.ralreza.util.DateUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

/**
 * Accepts the backup files (".bak") that a log file moved aside when it grew past its size
 * limit: of one log (name prefix) or of all, and optionally only those dated before today.
 */
public class BackupFileFilter implements FileFilter {

    private final boolean dateLinked;
    private final String fileType;

    /**
     * @param dateLinked whether only files dated before today are accepted
     * @param fileType the log name the files must start with, or null for any
     */
    public BackupFileFilter(boolean dateLinked, String fileType) {
        this.dateLinked = dateLinked;
        this.fileType = fileType;
    }

    @Override
    public boolean accept(File file) {
        String name = file.getName();
        // Directories and files without the backup suffix are always rejected, whatever the other
        // settings.
        if (!file.isFile() || !name.endsWith(LoggingManager.backupSuffix)) {
            return false;
        }
        // A null fileType skips this check, so backups of every log pass.
        if (fileType != null && !name.startsWith(fileType)) {
            return false;
        }
        if (dateLinked) {
            Date date = LoggingManager.parseLogFileDate(name);
            // A name dated yesterday passes; one dated today or in the future, or one
            // parseLogFileDate yields no date for, is rejected and so left in place.
            return date != null && !DateUtils.isToday(date) && date.before(new Date());
        }
        return true;
    }
}
