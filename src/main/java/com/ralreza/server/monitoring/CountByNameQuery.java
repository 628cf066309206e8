/*
 * Counts rows per name in a time window. The caller supplies the SQL. The optional policy and
 * gateway filters and the from/to bounds are bound in bindParameters, and readResults collects
 * each returned name and count into an ordered map that getCounts exposes.
 */
package com.ralreza.server.monitoring;

import com.ralreza.server.database.StatementRequest;
import com.ralreza.util.DatabaseUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class CountByNameQuery extends StatementRequest {

    private final long from;
    private final long to;
    private final int policyId;
    private final int gatewayId;
    /**
     * A LinkedHashMap keeps the names in the order the result set returns them; a name returned
     * twice keeps only its last count.
     */
    private final Map<String, Integer> counts;

    public CountByNameQuery(final String sql,
                               final long from,
                               final long to,
                               final int policyId,
                               final int gatewayId) {
        super(sql);
        this.from = from;
        this.to = to;
        this.policyId = policyId;
        this.gatewayId = gatewayId;

        counts = new LinkedHashMap<String, Integer>();
    }

    @Override
    public void readResults(final ResultSet rs) throws SQLException {
        while (rs.next()) {

            int origin = 1;
            // The first argument is evaluated first, so it reads column 1 and the second reads
            // column 2.
            counts.put(rs.getString(origin++), rs.getInt(origin));
        }
    }

    @Override
    public void bindParameters(final PreparedStatement ps) throws SQLException {
        int i = 1;

        // The caller's SQL must contain a policy placeholder only when policyId > 0, and a gateway
        // placeholder only when gatewayId > 0. For example, policyId 0 and gatewayId 5 bind the
        // gateway to 1, from to 2 and to to 3.
        if (this.policyId > 0) {
            ps.setInt(i++, this.policyId);
        }
        if (this.gatewayId > 0) {
            ps.setInt(i++, this.gatewayId);
        }

        ps.setTimestamp(i++, DatabaseUtils.toTimestamp(from));
        ps.setTimestamp(i, DatabaseUtils.toTimestamp(to));
    }

    public Map<String, Integer> getCounts() {
        return counts;
    }
}
