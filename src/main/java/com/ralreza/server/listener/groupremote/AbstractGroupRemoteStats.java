/*
 * Gives the statistics-driven strategies shared bookkeeping. requestCompleted adds each server's
 * response bytes and request time to a per-server total. selectServer turns the totals of the
 * available servers into figures through ratio and hands them to choose. The totals live in one
 * map locked on itself, since requests end on many threads.
 */
package com.ralreza.server.listener.groupremote;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.util.ParamValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the strategies that choose from statistics: for each server the bytes of its responses
 * and the time its requests took are added up, and a subclass turns them into a figure and picks
 * the server with the best one. A server not yet measured is chosen first.
 */
public abstract class AbstractGroupRemoteStats extends PolicyChooser
{
    /**
     * The group the statistics are kept for.
     */
    private final GroupRemotePolicy _group;

    /**
     * For each server: the bytes of its responses and the milliseconds its requests took.
     */
    private final Map<String, long[]> _totals = new HashMap<>();

    protected AbstractGroupRemoteStats(GroupRemotePolicy group)
    {
        _group = group;
    }

    /**
     * @param availableServers the servers that may be chosen
     * @param stats the figure of each measured server
     * @return the chosen server
     */
    public abstract String choose(List<String> availableServers, Map<String, ParamValue> stats);

    /**
     * @param bytes the bytes of a server's responses
     * @param millis the time its requests took
     * @return the figure of the server
     */
    public abstract double ratio(long bytes, long millis);

    @Override
    public String selectServer(List<String> availableServers, ProcessState state, DataFunnel funnel)
    {
        Map<String, ParamValue> stats = new HashMap<>();
        synchronized (_totals)
        {
            for (String server : availableServers)
            {
                long[] total = _totals.get(server);
                // A server with no total, or with both sums still zero, gets no figure, so choose
                // can tell it apart as unmeasured.
                if ((total != null) && ((total[0] > 0) || (total[1] > 0)))
                {
                    // ratio is called while the lock is held, so it must not block or call back
                    // into this object.
                    stats.put(server, new ParamValue(ratio(total[0], total[1])));
                }
            }
        }
        // choose runs outside the lock, on the figures copied above.
        return choose(availableServers, stats);
    }

    /**
     * A failed request (count -1) adds its time but no bytes.
     */
    @Override
    public void requestCompleted(String serverKey, long count, long time)
    {
        synchronized (_totals)
        {
            // The first report for a server creates its pair of zeros; index 0 holds bytes and
            // index 1 holds milliseconds.
            long[] total = _totals.computeIfAbsent(serverKey, k -> new long[2]);
            if (count > 0)
            {
                total[0] += count;
            }
            // For example, reports (500, 40) and (-1, 60) leave 500 bytes and 100 ms.
            if (time > 0)
            {
                total[1] += time;
            }
        }
    }
}
