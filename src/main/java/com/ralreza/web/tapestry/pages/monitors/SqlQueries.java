/*
 * Shows the SQL statements and peak latency of a DBPeriodicStats that another page hands in before
 * this one renders; with no statistics, it shows no statements and a latency of 0.
 */
package com.ralreza.web.tapestry.pages.monitors;

import com.ralreza.server.database.DBPeriodicStats;

import java.util.Collections;
import java.util.List;

import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;

/**
 * Shows the SQL statements of the slowest request of a data source or policy, with its latency.
 * The monitor page that links here hands in the statistics through setPolicyStats.
 */
public class SqlQueries {

    /**
     * Persisted in the session, because the value is set while handling the linking request and
     * must still be there when this page renders in the next one.
     */
    @Persist
    private DBPeriodicStats policyStats;

    /**
     * The statement the template's loop is on.
     */
    @Property
    private String statement;

    public void setPolicyStats(DBPeriodicStats policyStats) {
        this.policyStats = policyStats;
    }

    public DBPeriodicStats getPolicyStats() {
        return policyStats;
    }

    /**
     * @return The statements of the slowest request; none without statistics.
     */
    public List<String> getStatements() {
        // The no-statistics case gives an empty list, so the loop renders nothing and does not
        // fail.
        return policyStats == null ? Collections.<String>emptyList() : policyStats.getStatements();
    }

    /**
     * @return The latency of the slowest request in milliseconds; 0 without statistics.
     */
    public long getMaxLatency() {
        return policyStats == null ? 0 : policyStats.getMaxLatency();
    }
}
