/*
 * Takes a gateway snapshot each time the timer runs it and hands it to the MonitoringManager
 * singleton. The realTime flag fixed at construction picks the destination: recordSample for the
 * real-time view, or enqueue for the statistics path.
 */
package com.ralreza.server.monitoring;

import com.ralreza.util.SystemUtil;

import java.util.TimerTask;

/**
 * Takes a snapshot of the gateway for the monitoring manager: every second for the real-time
 * view, or every minute for the day view.
 */
public class StatsTimerTask extends TimerTask {
    private final boolean realTime;

    /**
     * @param realTime true for the per-second samples, false for the per-minute statistics
     */
    public StatsTimerTask(boolean realTime) {
        this.realTime = realTime;
    }

    @Override
    public void run() {
        MonitoringManager manager = MonitoringManager.getInstance();
        // The snapshot is built with the appliance flag from SystemUtil.
        MonitoringSnapshot snapshot = MonitoringSnapshot.create(SystemUtil.isAppliance());
        if (realTime) {
            manager.recordSample(snapshot);
        } else {
            manager.enqueue(snapshot);
        }
    }
}
