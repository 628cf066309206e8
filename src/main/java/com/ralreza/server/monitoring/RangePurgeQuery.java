/*
 * Deletes the General rows whose time lies strictly between the two bounds, with both ends
 * excluded.
 */
package com.ralreza.server.monitoring;

/**
 * Deletes the gateway snapshots of a time range.
 */
public class RangePurgeQuery extends TransactionPurgeQuery {
    public RangePurgeQuery(long from, long to) {
        super("DELETE FROM General WHERE time > ? and time < ?", from, to);
    }
}
