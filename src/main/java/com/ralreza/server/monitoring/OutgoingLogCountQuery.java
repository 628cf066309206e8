/*
 * Runs the same listing as IncomingLogCountQuery over the Policies table, sorted by name.
 */
package com.ralreza.server.monitoring;

/**
 * The policies known to the monitoring database, as name and id, by name.
 */
public class OutgoingLogCountQuery extends IncomingLogCountQuery {
    public OutgoingLogCountQuery() {
        super("SELECT name, id FROM Policies ORDER BY name");
    }
}
