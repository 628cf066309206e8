/*
 * Wraps the path of one log file and derives from its name the log type, the date and the flags
 * the readers use for that type. The String constructor places the bare name in its type's
 * directory under the server base directory, while the File constructor keeps the given path as it
 * is. Every derived value except the type is worked out again from the name on each call, so the
 * file and its type are the only state.
 */
package com.ralreza.server.logging;

import com.ralreza.server.XmlServer;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * Names one log file, live or archived: "&lt;log name&gt;_MM_dd_yyyy.xml", optionally followed by
 * ".gz" or ".zip". The log type comes from the name's prefix and the file lies in that type's
 * directory under the base directory.
 */
public class LogFileName {

    private final File file;
    private final LogType logType;

    /**
     * @param fileName the name of the file; any directory part is ignored
     */
    public LogFileName(String fileName) {
        // Only the last path segment is kept, so a name passed with a directory still resolves
        // under its type's own directory.
        String name = new File(fileName).getName();
        // The type must be known first, because the directory that the file is placed in depends
        // on it.
        this.logType = LogUtils.logTypeOf(name);
        this.file = new File(logType.getLoggingDir(XmlServer.getBaseDirectory()), name);
    }

    public LogFileName(File file) {
        this.file = file;
        // The path is kept as given and need not lie in the type's directory.
        this.logType = LogUtils.logTypeOf(file.getName());
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return file.getName();
    }

    /**
     * @return the key the readers cache this file's state under, its name
     */
    public String getKey() {
        return file.getName();
    }

    public LogType getLogType() {
        return logType;
    }

    /**
     * @return the date in the name, or null when it holds none
     */
    public Date getDate() {
        return LoggingManager.parseLogFileDate(file.getName());
    }

    /**
     * @return a calendar set to the date in the name, or to now when the name holds none
     */
    public Calendar getCalendar() {
        // With no date in the name the calendar keeps the current time instead of failing.
        Calendar calendar = Calendar.getInstance();
        Date date = getDate();
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar;
    }

    /**
     * @return the date part of the name, as LogUtils.DATE_PATTERN writes it ("MM_dd_yyyy")
     */
    public String getDateFormat() {
        String name = file.getName();
        // The date starts after the first underscore, which is safe because log names hold none.
        // Example: "audit_MM_dd_yyyy.xml.gz" gives start 6 and end at the first dot after it, so
        // ".xml.gz" is dropped. With no underscore, indexOf gives -1, start becomes 0, and the
        // name up to its first dot is returned.
        int start = name.indexOf('_') + 1;
        int end = name.indexOf('.', start);
        // Without a dot after the date, the rest of the name is returned.
        return end < 0 ? name.substring(start) : name.substring(start, end);
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isSystem() {
        return LogType.SYSTEM == logType;
    }

    public boolean isAudit() {
        return LogType.AUDIT == logType;
    }

    public boolean isAccess() {
        return LogType.ACCESS == logType;
    }

    public boolean isAi() {
        return LogType.AI == logType;
    }

    /**
     * @return true for the AI log, whose records are transactions
     */
    public boolean isTransactionLog() {
        return isAi();
    }

    /**
     * @return true for the access log, whose messages are parsed into fields
     */
    public boolean isParseMessages() {
        return isAccess();
    }

    /**
     * @return true when every user may read all records of the file, as for the audit log
     */
    public boolean bypassesAccessRules() {
        return isAudit();
    }

    @Override
    public String toString() {
        return file.getName();
    }
}
