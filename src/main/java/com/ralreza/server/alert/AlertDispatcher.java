/*
 * Queues alert tasks onto one background pool owned by a singleton. send submits a WorkerTask and
 * returns at once; a LowMemoryException from the pool is logged and the alert is dropped, so the
 * caller never sees that failure.
 */
package com.ralreza.server.alert;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.AsyncThreadPool;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.WorkerTask;

public final class AlertDispatcher {

    private static final int QUEUE_CAPACITY = 5;
    private static AlertDispatcher instance = null;
    private final AsyncThreadPool alertQueue = new AsyncThreadPool("alert", QUEUE_CAPACITY, "Alert Thread");
    public static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    private AlertDispatcher() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two dispatchers, each with its own
     * pool.
     */
    public static final synchronized AlertDispatcher getInstance() {
        if (instance == null) {
            instance = new AlertDispatcher();
        }
        return instance;
    }

    public void send(WorkerTask alert) {
        try {
             alertQueue.submit(alert);
        } catch (LowMemoryException t) {
            LOG.error("ALERT_SEND_FAILED_LOW_MEMORY");
        }
    }
}
