/*
 * Wraps a lookup of one name's id: bindParameters fills the single placeholder with the name, and
 * readResults keeps the first column of the first row.
 */
package com.ralreza.server.monitoring;

import com.ralreza.server.database.StatementRequest;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Looks up the id of a name in one of the name tables of the monitoring database.
 */
public class IdLookupQuery extends StatementRequest {
    private final String name;
    /**
     * Stays 0 until readResults runs.
     */
    private int id;

    /**
     * @param sql  a query whose one parameter is the name and whose first column is the id
     * @param name the name to look up
     */
    public IdLookupQuery(String sql, String name) {
        super(sql);
        this.name = name;
    }

    @Override
    public void bindParameters(PreparedStatement ps) throws SQLException {
        ps.setString(1, name);
    }

    @Override
    public void readResults(ResultSet rs) throws SQLException {
        // Only the first row is read; further matches are ignored, and no row at all gives 0.
        id = rs.next() ? rs.getInt(1) : 0;
    }

    /**
     * @return the id, or 0 when the name is not in the table
     */
    public int getId() {
        return id;
    }
}
