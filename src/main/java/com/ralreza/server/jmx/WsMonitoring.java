/*
 * Wraps one AbstractNodeStats and exposes it to JMX. The name getters read the wrapped object
 * directly. The traffic getters go through live(), which recalculates the totals before each read.
 * The reset operations pass straight to the wrapped object without a recalculation.
 */
package com.ralreza.server.jmx;

import com.ralreza.server.monitoring.AbstractNodeStats;

import java.util.Date;

/**
 * Publishes the statistics of one monitored web service over JMX; every call goes to the live
 * statistics.
 */
public class WsMonitoring implements WsMonitoringMBean
{
    /**
     * This object is not copied, so recording and resets act on the same statistics.
     */
    private final AbstractNodeStats stats;

    public WsMonitoring(AbstractNodeStats stats)
    {
        this.stats = stats;
    }

    /** The statistics with their totals rebuilt from the entries the requests recorded. */
    private AbstractNodeStats live()
    {
        // Each traffic getter recalculates separately, so reading getRequests and then getErrors
        // gives two snapshots taken at different times.
        stats.recalculate();
        return stats;
    }

    @Override
    public String getProjectName()
    {
        // Names are returned without a recalculation.
        return stats.getProjectName();
    }

    @Override
    public String getServerName()
    {
        return stats.getServerName();
    }

    @Override
    public String getVhostName()
    {
        return stats.getVhostName();
    }

    @Override
    public Date getLastTime()
    {
        return live().getLastTime();
    }

    @Override
    public int getRequests()
    {
        return live().getRequests();
    }

    @Override
    public int getErrors()
    {
        return live().getErrors();
    }

    @Override
    public long getTotalSize()
    {
        return live().getTotalSize();
    }

    @Override
    public long getTotalLatency()
    {
        return live().getTotalLatency();
    }

    @Override
    public int getMaxSize()
    {
        return live().getMaxSize();
    }

    @Override
    public int getMinSize()
    {
        return live().getMinSize();
    }

    @Override
    public int getMaxLatency()
    {
        return live().getMaxLatency();
    }

    @Override
    public int getMinLatency()
    {
        return live().getMinLatency();
    }

    @Override
    public void resetMaxSize()
    {
        // The reset is delegated as is; the next traffic read recalculates.
        stats.resetMaxSize();
    }

    @Override
    public void resetMinSize()
    {
        stats.resetMinSize();
    }

    @Override
    public void resetMaxLatency()
    {
        stats.resetMaxLatency();
    }

    @Override
    public void resetMinLatency()
    {
        stats.resetMinLatency();
    }
}
