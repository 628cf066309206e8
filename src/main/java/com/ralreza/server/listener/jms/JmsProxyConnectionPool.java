package com.ralreza.server.listener.jms;

import com.ralreza.server.listener.UnavailableException;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * Pool of JMS sender threads for a remote listener.
 * The size of the pool grows and shrinks dynamically with use.
 */
public class JmsProxyConnectionPool {
    /**
     * After a slow start failure, new senders are refused for one minute.
     */
    public static final long RETRY_WINDOW_MILLIS = TimeUnit.MINUTES.toMillis(1L);
    /**
     * The configuration this pool is providing connection to.
     */
    private final JmsRemoteListener config;
    /**
     * Whether this pool is open.
     */
    private final boolean open = true;
    /**
     * The pool.
     */
    private final Queue<JmsSenderThread> idleConnections = new ConcurrentLinkedQueue<JmsSenderThread>();

    private boolean available;
    private long unavailableSince;


    /**
     * Create a pool for senders capable of sending for the given remote listener.
     *
     * @param config The config
     * @throws JmsProxyException if a sender cannot be initially created.
     */
    public JmsProxyConnectionPool(final JmsRemoteListener config) throws JmsProxyException {
        // unavailableSince matters only once available is false.
        this.config = config;
        available = true;
        unavailableSince = System.currentTimeMillis();
        // One sender with no exchange is started so a connection failure shows up when the pool is
        // built. awaitStart's exception aborts construction.
        final JmsSenderThread starter = new JmsSenderThread(this.idleConnections, this.config, null);

        starter.start();
        starter.awaitStart();
    }

    /**
     * Close any idle connections.
     */
    public void closeIdle() {
        JmsSenderThread sender;
        // Drains every idle sender, holding each sender's lock while checking and shutting it
        // down.
        for (sender = this.idleConnections.poll(); sender != null; sender = this.idleConnections.poll())
            synchronized (sender) {
                if (sender.isRunning())
                    sender.shutdown();
            } // end of synchronized ()
    }

    /**
     * Execute the exchange.
     *
     * @param exchange The exchange
     * @throws JmsProxyException The exchange could not be completed
     * @throws UnavailableException indication that the remote server is temporarily unavailable
     */
    public void execute(final JmsExchange exchange) throws JmsProxyException, UnavailableException {
        JmsSenderThread sender;
        // Idle senders that are no longer running are polled and dropped, so dead threads leave
        // the pool.
        while ((sender = this.idleConnections.poll()) != null)
            if (sender.isRunning()) {
                sender.assignProcess(exchange);
                return;
            } // end of if ()

        // Backoff only blocks starting new senders; a running idle sender is still used above.
        if (isInBackoff())
            throw new UnavailableException(new JmsProxyException(ResourceBundleWrapper.LOGGING.getString(
                    "JMS_PROXY_CURRENTLY_UNAVAILABLE", this.config.getJmsPolicy().getDisplayString())), exchange
                    .getProcessState());

        sender = new JmsSenderThread(this.idleConnections, this.config, exchange);
        sender.start();
        final long started = System.currentTimeMillis();

        try {
            sender.awaitStart();
        } catch (JmsProxyException err) {
            final long failed = System.currentTimeMillis();

            // Only a start that took at least START_TIMEOUT_MILLIS marks the remote side
            // unavailable. A quicker failure is rethrown without backoff. Marked at time t, new
            // senders are refused until t + 60000 ms.
            if ((failed - started) >= JmsSenderThread.START_TIMEOUT_MILLIS) {
                // The idleConnections lock guards available and unavailableSince, the same lock
                // isInBackoff takes.
                synchronized (this.idleConnections) {
                    this.available = false;
                    this.unavailableSince = failed;
                } // end of synchronized ()

                throw new UnavailableException(err, exchange.getProcessState());
            } // end of if ()

            throw err;
        } // end of try-catch
    }

    /**
     * Answer whether the remote side was marked unavailable and the retry window has not yet passed.
     *
     * @return true if new senders shall not be started yet, otherwise false
     */
    private boolean isInBackoff() {
        synchronized (this.idleConnections) {
            if (!this.available) {
                if ((System.currentTimeMillis() - this.unavailableSince) < JmsProxyConnectionPool.RETRY_WINDOW_MILLIS)
                    return true;

                // Once the window has passed, the flag is cleared so the next call tries a new
                // sender. Another slow failure starts a new window.
                this.available = true;
            } // end of if ()

            return false;
        } // end of synchronized ()
    }

    /**
     * Indicate whether this pool is still open and operating.
     *
     * @return true if it is open, otherwise false
     */
    public boolean isOpen() {
        synchronized (this) {
            return this.open;
        } // end of synchronized ()
    }
}
