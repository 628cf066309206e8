package com.ralreza.server.database;

import java.util.TimerTask;

/**
 * Idle connection eviction task runs as a background task that evicts idle
 * connections from all of the database connection pools.
 */
public class IdleEvictionTask extends TimerTask {

    @Override
    public void run() {
        // Scheduled once a minute on the DatabaseManager's daemon timer.
        DatabaseManager.getInstance().evictIdleConnections();
    }

}
