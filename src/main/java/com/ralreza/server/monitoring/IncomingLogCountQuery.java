/*
 * Lists the name and id of every row of a name table, sorted by name. The public constructor reads
 * Gateways. Subclasses such as OutgoingLogCountQuery pass their own SQL, which must select the
 * name first and the id second.
 */
package com.ralreza.server.monitoring;

import com.ralreza.server.database.StatementRequest;
import com.ralreza.util.Pair;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The gateways known to the monitoring database (the sources of incoming records), as name and
 * id, by name.
 */
public class IncomingLogCountQuery extends StatementRequest {
    private final List<Pair<String, Integer>> entries = new ArrayList<>();

    public IncomingLogCountQuery() {
        this("SELECT name, id FROM Gateways ORDER BY name");
    }

    protected IncomingLogCountQuery(String sql) {
        super(sql);
    }

    @Override
    public void bindParameters(PreparedStatement ps) throws SQLException {
        // the query takes no parameters
    }

    @Override
    public void readResults(ResultSet rs) throws SQLException {
        while (rs.next()) {
            // Rows are appended, so running the same instance twice lists each entry twice.
            entries.add(new Pair<>(rs.getString(1), rs.getInt(2)));
        }
    }

    public List<Pair<String, Integer>> getEntries() {
        return entries;
    }
}
