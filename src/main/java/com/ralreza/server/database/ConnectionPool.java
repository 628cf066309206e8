package com.ralreza.server.database;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.DatabaseUtils;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

/**
 * Hands out JDBC connections for one database policy. Idle connections are reused first, and new
 * ones are opened up to the policy's maximum. inUseCount and idleConnections change only while
 * this pool's monitor is held.
 */
public final class ConnectionPool {

    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
    /**
     * evictExpiredConnections closes connections that have been idle longer than this. Because the
     * eviction task runs once a minute, a connection can stay idle for up to about two minutes
     * before it is closed.
     */
    private static final long maxIdleMillis = TimeUnit.MINUTES.toMillis(1);

    private final LinkedList<PooledConnection> idleConnections = new LinkedList<>();
    private final String poolName;
    private final DatabasePolicy policy;

    private long waitTimeoutMillis;
    private boolean draining;
    private int inUseCount;

    /**
     * Creates a new pool of connections
     *
     * @param policy that the connections are based on
     */
    public ConnectionPool(DatabasePolicy policy) {
        this.poolName = policy.getDisplayName();
        this.policy = policy;
        this.waitTimeoutMillis = TimeUnit.MINUTES.toMillis(2);
        logger.fine("DB_INIT_POOL", poolName);
    }

    /**
     * Sets the maximum time a client can wait for a connection to be available.
     *
     * @param millis wait timeout in milliseconds
     */
    public void setWaitTimeoutMillis(long millis) {
        waitTimeoutMillis = millis;
    }

    /**
     * Shuts down the connection pool
     */
    synchronized void shutdown() {
        drainIdleConnections();
    }

    /**
     * Returns a connection to the connection pool after a consumer is finished
     * with it
     *
     * @param connection to be returned
     */
    public final void releaseConnection(Connection connection) {
        // execute passes a null connection when getConnection failed, and a null connection leaves
        // the counts untouched.
        if (connection != null) {
            synchronized (this) {
                // The wrapper records the release time that idle eviction measures from. Idle
                // connections are reused oldest first.
                idleConnections.addLast(new PooledConnection(connection));
                inUseCount--;
                notifyAll();
            }
        }

        // Once the pool has been drained, each later release closes the connection it just
        // returned.
        if (draining) {
            drainIdleConnections();
        }
    }

    /**
     * Retrieves an idle connection from the pool, creates a new one if the pool
     * is below its limit, or waits for a connection to be released
     *
     * @return A Connection to the pool
     */
    public Connection getConnection() throws SQLException {
        Connection connection = null;
        boolean create = false;
        boolean reuse = false;
        // A maximum of 0 means there is no limit on connections.
        int maxConnections = policy.getMaxConn();
        long totalWaitTime = 0;

        while (connection == null) {
            synchronized (this) {
                reuse = !idleConnections.isEmpty();
                if (reuse) {
                    connection = idleConnections.remove(0).getConnection();
                    inUseCount++;
                } else if (maxConnections != 0 && (inUseCount >= maxConnections)) {
                    // The pool is full. The deadline check comes before wait, so wait is never
                    // given 0, which would block without limit. A timeout of zero or less
                    // therefore fails at once. With the two-minute default, waits of 70 s and then
                    // 50 s reach 120000 ms, and the next pass throws.
                    if (totalWaitTime >= waitTimeoutMillis) {
                        throw new SQLException(ResourceBundleWrapper.LOGGING.getString("DB_NO_CONNECTIONS_AVAILABLE", poolName));
                    }
                    long start = System.currentTimeMillis();
                    try {
                        wait(waitTimeoutMillis - totalWaitTime);
                    } catch (InterruptedException ie) {
                        // Ignore.
                    }
                    // Elapsed time is measured rather than assumed, because wait can return early
                    // on notifyAll or interruption.
                    totalWaitTime += System.currentTimeMillis() - start;
                } else {
                    // The slot is counted before the connection is opened outside the lock, so
                    // concurrent callers cannot exceed the limit. If opening fails, the slot is
                    // given back.
                    create = true;
                    inUseCount++;
                }
            }
            if (create) {
                try {
                    connection = DatabaseUtils.openConnection(policy);
                } catch (SQLException e) {
                    synchronized (this) {
                        inUseCount--;
                    }
                    throw e;
                }
            }

            if (create && logger.isFineEnabled()) {
                logger.fine("DB_CREATE_NEW_CONNECTION", poolName);
            }

            // A reused connection is probed by creating and closing a statement. If the connection
            // is closed or the probe fails, its slot is given back and a fresh call takes another
            // idle connection or opens a new one.
            if (reuse) {
                // Test the connection.
                boolean decreaseInUseCount = true;
                try {
                    if (connection.isClosed()) {
                        logger.fine("DB_REMOVE_BAD_CONNECTION", poolName);
                        synchronized (this) {
                            inUseCount--;
                        }
                        decreaseInUseCount = false;
                        connection = getConnection();
                    } else {
                        Statement statement = connection.createStatement();
                        if (statement != null) {
                            statement.close();
                        }
                        decreaseInUseCount = false;
                    }
                } catch (SQLException e) {
                    if (!decreaseInUseCount) {
                        throw e;
                    }
                    logger.fine("DB_REMOVE_BAD_CONNECTION", poolName);
                    synchronized (this) {
                        inUseCount--;
                    }
                    decreaseInUseCount = false;
                    connection = getConnection();
                } finally {
                    if (decreaseInUseCount) {
                        synchronized (this) {
                            inUseCount--;
                        }
                    }
                }
            }
        }

        return connection;
    }

    /**
     * Closes all idle connections and marks the pool as draining, so that
     * connections released later are closed as well.
     */
    public final void drainIdleConnections() {
        Connection connection = null;
        boolean finished;
        do {
            synchronized (this) {
                // True while an idle connection was taken. When the list is empty, the pool is
                // marked draining and the loop ends.
                finished = !idleConnections.isEmpty();
                if (finished) {
                    connection = idleConnections.remove(0).getConnection();
                } else {
                    draining = true;
                }
            }
            if (finished) {
                // Closed outside the lock, so slow closes do not block other callers.
                closeConnection(connection);
            }
        } while (finished);
    }

    public void closeConnection(Connection connection) {
        try {
            connection.close();
            logger.fine("DB_CLOSE_CONNECTION", poolName);
        } catch (SQLException sqe) {
            logger.severe("DB_CANNOT_CLOSE_CONNECTION", poolName, sqe);
        }
    }

    /**
     * Evicts idle connections in the pool that have exceeded their max idle time
     */
    public void evictExpiredConnections() {
        List<Connection> evicted = null;
        synchronized (this) {
            if (!idleConnections.isEmpty()) {
                evicted = new ArrayList<>();
                long now = System.currentTimeMillis();
                ListIterator<PooledConnection> iterator = idleConnections.listIterator();
                while (iterator.hasNext()) {
                    PooledConnection c = iterator.next();
                    // Idle time counts from when the connection was released to the pool.
                    if (now - c.getTimestamp() > maxIdleMillis) {
                        iterator.remove();
                        evicted.add(c.getConnection());
                    }
                }
            }
        }
        // Closing happens after the lock is released, for the same reason as in
        // drainIdleConnections.
        if (evicted != null) {
            for (Connection next : evicted) {
                closeConnection(next);
            }
        }
    }

    /**
     * Returns the number of connections that are in-use by clients
     *
     * @return count
     */
    public int getInUseCount() {
        synchronized (this) {
            return inUseCount;
        }
    }

    /**
     * This just wraps the given connection so we can track when it was pooled.
     */
    private final static class PooledConnection {

        private final Connection connection;
        private final long timestamp;

        private PooledConnection(Connection connection) {
            this.connection = connection;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Gets the connection
         *
         * @return a reference to the pooled connection
         */
        public Connection getConnection() {
            return connection;
        }

        /**
         * The timestamp, in milliseconds, of when the connection was pooled.
         *
         * @return the timestamp for the connection
         */
        public long getTimestamp() {
            return timestamp;
        }

        /**
         * Equality and hash use only the wrapped connection, not the pooling time.
         */
        @Override
        public final boolean equals(Object obj) {
            boolean equals = false;
            if (obj instanceof PooledConnection) {
                PooledConnection p = (PooledConnection) obj;
                equals = p.connection.equals(this.connection);
            }
            return equals;
        }

        @Override
        public final int hashCode() {
            return DeepObjects.hashObject(this.connection);
        }
    }

}
