/*
 * Reacts to an AMQP connection or channel shutdown by logging a warning with the signal's
 * reference object and exception, then stopping the owning remote listener; any ListenerException
 * from stopping is caught and dropped.
 */
package com.ralreza.server.listener.amqp;

import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

public class AmqpShutdownListener implements ShutdownListener {

    private final AmqpRemoteListener listener;
    public static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    public AmqpShutdownListener(AmqpRemoteListener listener) {
        this.listener = listener;
    }

    public void shutdownCompleted(ShutdownSignalException e) {

        try {
            logger.warning("AMQP_SHUTDOWN_LISTENER_MESSAGE", (Object) e.getReference(), (Throwable) e);
            // Runs after the warning, so the shutdown is logged even when stopping fails.
            this.listener.stopListener();
        } catch (ListenerException e1) {
        }

    }
}
