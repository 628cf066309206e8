package com.ralreza.server.listener.ftp;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * The connection service attached to the FTP listener. It maintains a group of
 * {@link ProxyFtpConnection} objects currently being handled.
 */
public class ConnectionService
{
    /**
     * Standard logger.
     */
    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    /**
     * The listener the connection service belongs to.
     */
    private final FtpListenerConfig server;

    /**
     * Created by startIdleTimer and cleared by stopIdleTimer or shutdown. Null means no idle check
     * is scheduled.
     */
    private Timer idleTimer;

    /**
     * Creates an connection handling service for the given FTP server.
     *
     * @param server The FTP server to construct the connection service for.
     */
    public ConnectionService(final FtpListenerConfig server)
    {
        this.server = server;
        connections = new Vector<>();
    }

    /**
     * Removes the connection from the pool of connections.
     *
     * @param connectionId The connection to be terminated.
     */
    public void closeConnection(final ProxyFtpConnection connectionId)
    {
        ProxyFtpConnection removedConnection = null;
        // Only a connection still in the pool is closed and counted, so closing the same
        // connection twice has no further effect.
        if (connections.remove(connectionId))
        {
            removedConnection = connectionId;
        }

        if (removedConnection != null)
        {
            // The anonymous tally is updated only for connections that completed authentication.
            if (removedConnection.isAuthenticated())
            {
                server.getHandler().handleAnonymous(removedConnection.isAnonymous());
            }

            removedConnection.close();

            server.getHandler().recordConnectionStats(
                    removedConnection.getSessionDuration(),
                    removedConnection.getTransferCount());
        }
    }

    /**
     * Closes all existing connections.
     */
    public void closeAllConnections()
    {
        // Iterates over a copy because closeConnection removes entries from the Vector. Iterating
        // the Vector itself would fail with ConcurrentModificationException.
        for (ProxyFtpConnection connection: (List<ProxyFtpConnection>)connections.clone())
        {
            closeConnection(connection);
        }
    }

    /**
     * Adds a connection to be handled by this connection managing service.
     *
     * @param connection The connection to be managed.
     */
    public void addConnection(final ProxyFtpConnection connection)
    {
        // A null connection is ignored and the handler is not told a connection opened.
        if (connection == null)
        {
            return;
        }
        connections.add(connection);

        server.getHandler().connectionOpened();
    }

    /**
     * Set of active Ftp connections.
     */
    private final Vector<ProxyFtpConnection> connections;

    /**
     * Close all connections that have idled out
     */
    public void closeIdleConnections()
    {
        // Copy the idle connections so as not to risk modifying the vector in
        // a different thread, while it is being used
        ArrayList idleConnections = new ArrayList();

        // Vector iterators are not synchronized, so the lock is held while scanning. Closing
        // happens after the lock is released.
        synchronized (connections)
        {
            Iterator itr = connections.iterator();
            while (itr.hasNext())
            {
                ProxyFtpConnection connection = (ProxyFtpConnection)itr.next();
                if (!connection.isActive())
                {
                    idleConnections.add(connection);
                }
            }
        }

        Iterator itr = idleConnections.iterator();
        while (itr.hasNext())
        {
            ProxyFtpConnection connection = (ProxyFtpConnection)itr.next();
            LOG.fine("CNSVC_IDLE_USER", connection.getUser());

            closeConnection(connection);
        }
    }

    /**
     * Start the idle timer
     */
    public void startIdleTimer()
    {
        // Repeated calls while a timer exists do not schedule a second one.
        if (idleTimer == null)
        {
            // A daemon thread, so it does not keep the JVM alive.
            idleTimer = new Timer("Connection Service", true);
            TimerTask t = new TimerTask()
            {
                @Override
                public void run()
                {
                    closeIdleConnections();
                }
            };

            // The first check runs immediately, then repeats every idle-timeout seconds, for
            // example 300 s is 300000 ms. Timer rejects a period of zero or less, so the timeout
            // must be positive.
            idleTimer.schedule(
                    t, 0L, TimeUnit.SECONDS.toMillis(server.getIdleTimeout()));
        }
    }

    /**
     * Close all connections and stop the idle timer
     */
    public void stopIdleTimer()
    {
        closeAllConnections();
        if (idleTimer != null)
        {
            idleTimer.cancel();
            idleTimer = null;
        }
    }

    /**
     * Close all connections and stop the idle timer
     */
    public void shutdown()
    {
        closeAllConnections();
        if (idleTimer != null)
        {
            idleTimer.cancel();
            idleTimer = null;
        }
    }

}
