package com.ralreza.server.monitoring;

import java.util.TimerTask;

/**
 * Timer task that rolls the hour of the monitoring manager.
 */
public class StatisticsTask extends TimerTask {

    /**
     * Runs on the Timer's thread; each scheduled run rolls the manager's hour once.
     */
    @Override
    public final void run() {
        // roll the hour for the monitoring manager
        MonitoringManager.getInstance().rollHour();
    }
    
}
