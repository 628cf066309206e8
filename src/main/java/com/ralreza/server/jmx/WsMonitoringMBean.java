package com.ralreza.server.jmx;

import java.util.Date;

/**
 * The traffic statistics of one monitored web service (project and virtual directory, or
 * operation) published over JMX.
 */
public interface WsMonitoringMBean
{
    String getProjectName();

    String getServerName();

    String getVhostName();

    Date getLastTime();

    int getRequests();

    int getErrors();

    long getTotalSize();

    long getTotalLatency();

    int getMaxSize();

    int getMinSize();

    int getMaxLatency();

    int getMinLatency();

    void resetMaxSize();

    void resetMinSize();

    void resetMaxLatency();

    void resetMinLatency();
}
