package com.ralreza.server.jmx;

import com.ralreza.server.monitoring.AbstractNodeStats;

import java.util.Date;

/**
 * Publishes the statistics of one monitored web service over JMX; every call goes to the live
 * statistics.
 */
public class WsMonitoring implements WsMonitoringMBean
{
    private final AbstractNodeStats stats;

    public WsMonitoring(AbstractNodeStats stats)
    {
        this.stats = stats;
    }

    @Override
    public String getProjectName()
    {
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
        return stats.getLastTime();
    }

    @Override
    public int getRequests()
    {
        return stats.getRequests();
    }

    @Override
    public int getErrors()
    {
        return stats.getErrors();
    }

    @Override
    public long getTotalSize()
    {
        return stats.getTotalSize();
    }

    @Override
    public long getTotalLatency()
    {
        return stats.getTotalLatency();
    }

    @Override
    public int getMaxSize()
    {
        return stats.getMaxSize();
    }

    @Override
    public int getMinSize()
    {
        return stats.getMinSize();
    }

    @Override
    public int getMaxLatency()
    {
        return stats.getMaxLatency();
    }

    @Override
    public int getMinLatency()
    {
        return stats.getMinLatency();
    }

    @Override
    public void resetMaxSize()
    {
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
