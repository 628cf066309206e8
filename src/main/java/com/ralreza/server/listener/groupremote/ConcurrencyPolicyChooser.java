/*
 * Tracks how many requests each server has open, raising the count in requestStarted and lowering
 * it in requestCompleted. It picks the available server with the lowest count.
 */
package com.ralreza.server.listener.groupremote;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Chooses the available server with the fewest requests in progress; ties go to the first in
 * configured order.
 */
public class ConcurrencyPolicyChooser extends PolicyChooser
{
    /**
     * Uses a concurrent map with atomic counters because requests start and end on many threads; a
     * server that has never started a request counts as zero.
     */
    private final ConcurrentHashMap<String, AtomicInteger> _inProgress = new ConcurrentHashMap<>();

    @Override
    public String selectServer(List<String> availableServers, ProcessState state, DataFunnel funnel)
    {
        String chosen = null;
        int fewest = Integer.MAX_VALUE;
        for (String server : availableServers)
        {
            AtomicInteger count = _inProgress.get(server);
            int current = (count == null) ? 0 : count.get();
            // Strict less-than keeps the earlier server on a tie; e.g. counts 2, 1, 1 pick the
            // second server.
            if (current < fewest)
            {
                fewest = current;
                chosen = server;
            }
        }
        return chosen;
    }

    @Override
    public void requestStarted(String serverKey)
    {
        _inProgress.computeIfAbsent(serverKey, k -> new AtomicInteger()).incrementAndGet();
    }

    @Override
    public void requestCompleted(String serverKey, long count, long time)
    {
        AtomicInteger inProgress = _inProgress.get(serverKey);
        if (inProgress != null)
        {
            // A completion for a server that never started a request is ignored.
            inProgress.decrementAndGet();
        }
    }
}
