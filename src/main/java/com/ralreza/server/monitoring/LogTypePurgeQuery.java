/*
 * Builds a DELETE with no WHERE clause, so every row of the type's table is removed.
 */
package com.ralreza.server.monitoring;

import com.ralreza.server.database.StatementRequest;
import com.ralreza.server.logging.LogType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Deletes the records of one log from the monitoring database.
 */
public class LogTypePurgeQuery extends StatementRequest {
    public LogTypePurgeQuery(LogType type) {
        // Types that share AuditLogs share the purge: purging any one of them removes the records
        // of all of them.
        super("DELETE FROM " + LogTables.tableName(type), true);
    }

    @Override
    public void bindParameters(PreparedStatement ps) throws SQLException {
        // the statement takes no parameters
    }

    @Override
    public void readResults(ResultSet rs) throws SQLException {
        // a delete returns no rows
    }
}
