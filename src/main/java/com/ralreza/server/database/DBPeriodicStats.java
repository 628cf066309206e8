/*
 * Sums up History records of one period into counts, latency totals and peaks. add folds in one
 * record, merge folds in another summary of the same kind, and the average is derived only when
 * read. The slowest record's statements travel with maxLatency, so the two are always replaced
 * together.
 */
package com.ralreza.server.database;

import com.ralreza.server.statistics.StatsJournal;

import java.util.Collections;
import java.util.List;

/**
 * The use of a data source in a period: the number of requests for a connection, how many
 * failed, the average and the longest latency (from asking for the connection to the end of the
 * work, in milliseconds), the most connections in use at once, and the statements of the slowest
 * request.
 */
public class DBPeriodicStats implements StatsJournal.Summary<DBPeriodicStats, History>
{
    private long requests;

    private long failures;

    /**
     * Sum of all latencies, divided by requests on read: for example, 30 ms and 50 ms over 2
     * requests give 80 / 2 = 40.
     */
    private long totalLatency;

    private long maxLatency;

    private int maxInUse;

    /**
     * Empty until the first record. Afterwards it holds the list object taken from the History or
     * from the merged summary, not a copy.
     */
    private List<String> statements = Collections.emptyList();

    public long getRequests()
    {
        return requests;
    }

    public long getFailures()
    {
        return failures;
    }

    /**
     * @return the average latency in milliseconds, 0 without requests.
     */
    public long getAverageLatency()
    {
        return requests == 0 ? 0 : totalLatency / requests;
    }

    public long getMaxLatency()
    {
        return maxLatency;
    }

    public int getMaxInUse()
    {
        return maxInUse;
    }

    /**
     * @return the statements of the slowest request.
     */
    public List<String> getStatements()
    {
        return statements;
    }

    @Override
    public void add(History event)
    {
        requests++;
        if (event.isFailed())
        {
            failures++;
        }
        long latency = event.getLatency();
        totalLatency += latency;
        // The requests == 1 test lets the first record set the statements even when its latency is
        // 0, which would not exceed the initial maxLatency of 0.
        if (latency > maxLatency || requests == 1)
        {
            maxLatency = latency;
            statements = event.getStatements();
        }
        maxInUse = Math.max(maxInUse, event.getInUseCount());
    }

    @Override
    public void merge(DBPeriodicStats other)
    {
        // An empty summary changes nothing, and skipping it keeps its empty statements from
        // replacing ours.
        if (other.requests == 0)
        {
            return;
        }
        // When this summary is still empty, the other's peak and statements are taken even at a
        // maxLatency of 0. On a tie the existing statements stay.
        if (requests == 0 || other.maxLatency > maxLatency)
        {
            maxLatency = other.maxLatency;
            statements = other.statements;
        }
        requests += other.requests;
        failures += other.failures;
        totalLatency += other.totalLatency;
        maxInUse = Math.max(maxInUse, other.maxInUse);
    }
}
