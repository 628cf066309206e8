/*
 * Wraps an insert of one name as a StatementRequest: the caller supplies the SQL, bindParameters
 * puts the name in its only placeholder, and readResults has nothing to read.
 */
package com.ralreza.server.monitoring;

import com.ralreza.server.database.StatementRequest;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Adds a name to one of the name tables of the monitoring database.
 */
public class IdInsertStatement extends StatementRequest {
    private final String name;

    /**
     * @param sql  an insert whose one parameter is the name
     * @param name the name to add
     */
    public IdInsertStatement(String sql, String name) {
        super(sql, true);
        this.name = name;
    }

    @Override
    public void bindParameters(PreparedStatement ps) throws SQLException {
        // The SQL must have exactly one placeholder, which the name fills.
        ps.setString(1, name);
    }

    @Override
    public void readResults(ResultSet rs) throws SQLException {
        // an insert returns no rows
    }
}
