/*
 * Carries one log file to be written to a database by DatabaseBackupProcessor: its backup name,
 * its log's name, an open stream of its content and the number of entries it may hold. The entry
 * count gives the memory estimate, and the backup name fills the success message.
 */
package com.ralreza.server.logging;

import com.ralreza.server.database.BaseDatabaseTask;
import com.ralreza.util.BinaryDataUnit;

import java.io.InputStream;

/**
 * A log file that is backed up into a database: its backup name, the log it belongs to, its
 * content and the number of entries it may hold. The reference name is that of the database
 * policy.
 */
public class DatabaseBackupTask extends BaseDatabaseTask {
    private String backupName;
    private String logName;
    private InputStream inputStream;
    private int entryCount;

    public String getBackupName() {
        return backupName;
    }

    public void setBackupName(String backupName) {
        this.backupName = backupName;
    }

    public String getLogName() {
        return logName;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * @return the number of entries the file may hold
     */
    public int getEntryCount() {
        return entryCount;
    }

    public void setEntryCount(int entryCount) {
        this.entryCount = entryCount;
    }

    /**
     * @return the memory the task holds, in kilobytes: an estimate from its possible entries
     */
    @Override
    public long getMemorySize() {
        // Multiplies in long so a large entryCount cannot overflow int: 1000 entries give 1000 ×
        // DEFAULT_SIZE bytes, then converted to kilobytes.
        return BinaryDataUnit.BYTES.toKilobytes((long) entryCount * DEFAULT_SIZE);
    }

    @Override
    public String getSuccessMessageKey() {
        return "BACKUP_TASK_BACKUP_LOG_FILE_SUCCESSFUL";
    }

    @Override
    public Object[] getLogArguments() {
        return new Object[] { backupName };
    }
}
