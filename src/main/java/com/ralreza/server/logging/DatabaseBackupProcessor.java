/*
 * Stores a log backup in the database as one row of the log_backup table. insert reads the task's
 * whole stream into memory, then passes DatabaseManager a callback that prepares and runs the
 * INSERT on the connection for the task's database policy. Any failure, reading or writing,
 * surfaces as a DatabaseException naming the backup.
 */
package com.ralreza.server.logging;

import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabaseObject;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseSession;
import com.ralreza.server.database.StatementRunner;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

/**
 * Writes a log backup ({@link DatabaseBackupTask}) as one row of the log backup table of its
 * database: the backup name, the log name, the possible entry count, the time and the content.
 */
public class DatabaseBackupProcessor extends StatementRunner implements DatabaseSession {
    private static final String TABLE_LOG_BACKUP = "log_backup";

    @Override
    public void insert(DatabaseObject object, ProcessState state) throws DatabaseException {
        final DatabaseBackupTask task = (DatabaseBackupTask) object;
        final DatabasePolicy policy = task.getDatabasePolicy();
        try {
            // The content is read completely before the database is touched, so the statement
            // receives one byte array and a read failure happens before any connection is used.
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            StreamUtils.copy(task.getInputStream(), content);
            final byte[] data = content.toByteArray();
            DatabaseManager.getInstance().execute(policy, connection -> insertBackup(connection, policy, task, data),
                true, state);
        } catch (Exception e) {
            // Every exception, including SQL and I/O ones, is wrapped with the backup name as the
            // message argument and the original as its cause.
            throw new DatabaseException(ResourceBundleWrapper.LOGGING.getString("BACKUP_TASK_ERROR_BACKUP_LOG_FILE",
                task.getBackupName()), e);
        }
    }

    private static int insertBackup(Connection connection, DatabasePolicy policy, DatabaseBackupTask task, byte[] data)
        throws java.sql.SQLException {
        // The table name is qualified for the policy by qualifyName; the values are bound as
        // parameters in the order name, log_name, entries, created, data.
        String sql = "INSERT INTO " + qualifyName(policy, TABLE_LOG_BACKUP)
            + " (name, log_name, entries, created, data) VALUES (?, ?, ?, ?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, task.getBackupName());
            statement.setString(2, task.getLogName());
            statement.setInt(3, task.getEntryCount());
            // The created time is when the row is written, not when the log file was made.
            statement.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            statement.setBytes(5, data);
            return statement.executeUpdate();
        }
    }
}
