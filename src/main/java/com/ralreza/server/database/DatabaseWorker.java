package com.ralreza.server.database;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.DatabaseUtils;
import com.ralreza.util.SystemUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Worker thread that executes queued StatementRequests
 */
public final class DatabaseWorker extends Thread {

    /**
     * How long a worker waits for another request before its connection is closed, 60 seconds.
     */
    private static final long IDLE_POLL_SECONDS = TimeUnit.MINUTES
            .toSeconds(1);

    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    // thread count
    private static int threadCount = 1;

    // grow queue trigger
    private static final int QUEUE_GROW_THRESHOLD = 10;

    // the shared queue
    private final BlockingQueue<StatementRequest> queue;

    // worker that spawned this one
    private DatabaseWorker owner;

    // set on workers spawned to grow the pool
    private final boolean primary;

    // statement cache
    private final Map<String, PreparedStatement> statementCache;

    // Database policy
    private final DatabasePolicy policy;

    // stopped
    private boolean stopped;

    public DatabaseWorker(BlockingQueue<StatementRequest> queue,
                          String policyReferenceName, boolean primary) {
        // The thread name takes the static counter before it is incremented. The counter is shared
        // by workers of every policy.
        super("Database Thread: " + threadCount);
        this.queue = queue;
        this.primary = primary;
        statementCache = new HashMap<String, PreparedStatement>();
        threadCount++;
        // Must be set before start(). Daemon workers do not keep the JVM alive.
        setDaemon(true);
        stopped = false;
        policy = DatabaseManager.getInstance().getDatabasePolicy(
                policyReferenceName);
    }

    /**
     * Used for workers spawned to grow the pool. It reuses the owner's policy object instead of
     * looking it up again.
     */
    private DatabaseWorker(BlockingQueue<StatementRequest> queue,
                           DatabasePolicy policy, boolean primary) {
        super("Database Thread: " + threadCount);
        this.queue = queue;
        this.primary = primary;
        statementCache = new HashMap<String, PreparedStatement>();
        threadCount++;
        setDaemon(true);
        stopped = false;
        this.policy = policy;
    }

    // execute thread logic
    @Override
    public final void run() {
        // connection of this worker
        Connection connection = null;

        // store max connections
        int maxConn = policy.getMaxConn();

        // run worker
        while (!stopped || owner != null && !owner.stopped) {
            // Each pass of the outer loop ends in the finally below. After an idle poll times out,
            // all cached statements and the connection are closed, and the next request opens them
            // again.
            try {
                try {

                    // get one item from queue, blocks until it is ready
                    StatementRequest request = queue.take();

                    // loop thru
                    while (request != null) {
                        // put the request back if stopped
                        if (stopped || owner != null && owner.stopped) {
                            // Returned to the queue so another worker can serve it. Its caller is
                            // still waiting on the request.
                            queue.put(request);
                            break;
                        }

                        try {
                            // open connection if necessary
                            if (connection == null && policy.isEnabled()) {
                                // Opened lazily, and only for an enabled policy. When disabled the
                                // connection stays null, and the request ends with the resulting
                                // error from the catch below.
                                connection = DatabaseUtils.openConnection(policy);
                            }

                            // get the statement
                            PreparedStatement statement = getStatement(connection, request);

                            // run the sql
                            executeRequest(request, statement);
                        } catch (Exception e) {
                            // set error
                            request.setError(e);

                            // log it
                            logger.warning("MON_FAILED_TO_OBTAIN_CONN", e);
                        } finally {
                            // Gives back the kilobyte reserved when the request was queued, whether it
                            // succeeded or failed.
                            SystemUtil.getSystemMemoryInfo().release("database", 1L, BinaryDataUnit.KILOBYTES);

                            // set done
                            synchronized (request) {
                                // Done is set and notify is called under the request's monitor, in
                                // finally. This way a waiting caller is always woken, even after a
                                // failure.
                                request.setCompleted(true);

                                // notify
                                request.notify();
                            }
                        }

                        // exit if stopped
                        if (stopped || owner != null && owner.stopped) {
                            // Also marks this worker stopped when only its owner stopped, so both
                            // conditions lead out of the loop.
                            shutdown();
                            break;
                        }

                        // get next
                        request = queue.poll(IDLE_POLL_SECONDS,
                                TimeUnit.SECONDS);

                        // grow queue
                        if (!primary && !stopped
                                && queue.size() > QUEUE_GROW_THRESHOLD
                                && threadCount < maxConn) {
                            // create and add
                            DatabaseWorker worker = new DatabaseWorker(queue,
                                    policy, true);
                            // The owner must be set before start() so the new thread's loop
                            // condition sees it. Only non-spawned workers spawn, and only while
                            // the queue holds more than 10 requests and the shared thread count is
                            // below the policy's maxConn.
                            worker.owner = this;
                            worker.start();
                        }
                    }

                    // spawned workers exit once idle
                    if (primary) {
                        // A spawned worker leaves after its first idle timeout. The original
                        // worker goes back to blocking on take().
                        break;
                    }
                } catch (Throwable e) {
                    // Any Throwable is logged and the loop continues, so one bad request does not
                    // end the worker.
                    logger.warning("MON_UNEXPECTED_ERROR", e);
                }
            } finally {
                // close and clear statements
                Iterator<PreparedStatement> values = statementCache.values().iterator();
                // Statements are closed before their connection. They belong to it and cannot be
                // reused on a new one.
                while (values.hasNext()) {
                    PreparedStatement statement = values.next();
                    try {
                        statement.close();
                    } catch (SQLException e) {
                        logger.warning("MON_FAILED_TO_CLOSE_STATEMENT", e);
                    }
                }
                statementCache.clear();

                // close connection
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        logger.warning("MON_FAILED_TO_CLOSE_CONNECTION", e);
                    }
                    // Cleared so the next request opens a fresh connection.
                    connection = null;
                }
            }
        }

        // Runs only when the worker leaves its loop, freeing a slot for growth.
        threadCount--;
    }

    // execute the database request
    public void executeRequest(StatementRequest request,
                               PreparedStatement statement) throws SQLException {
        ResultSet resultSet = null;

        // Errors are stored on the request and reported, not rethrown. Only clearParameters in the
        // finally can throw from here.
        try {
            // execute the update
            if (request.isUpdate()) {
                int count = statement.executeUpdate();
                request.setUpdateCount(count);
            } else {
                // execute the query
                resultSet = statement.executeQuery();

                //Save the resultSet
                request.setResultSet(resultSet);
            }
        } catch (Exception e) {
            // store error
            request.setError(e);
            logger.warning("MON_FAILED_TO_EXECUTE_STATEMENT", e);
            //Report the error so it can be handled immediately
            request.reportError(e);
        } finally {
            // clear parameters
            statement.clearParameters();

            //Close the resultSet
            closeResultSet(resultSet);
        }
    }

    /**
     * Statements are cached by SQL text, per worker and so per connection. On SQLException the
     * error is set on the request and null is returned.
     */
    public PreparedStatement getStatement(Connection connection,
                                          StatementRequest request) {
        // get from cache. avoids prepared statement creation cost
        PreparedStatement statement = null;

        try {
            // get sql and statement
            String sql = request.getSql();
            statement = statementCache.get(sql);

            // not in cache
            if (statement == null) {
                statement = connection.prepareStatement(sql);
                statementCache.put(sql, statement);
            }

            // set on request
            request.setStatement(statement);
        } catch (SQLException e) {
            // set error
            request.setError(e);

            // log it
            logger.warning("MON_FAILED_TO_CREATE_STATEMENT", e);
        }

        return statement;
    }

    /**
     * Accepts null. A close failure is logged, not thrown.
     */
    public void closeResultSet(ResultSet resultSet) {
        try {
            // close
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (SQLException e) {
            // log it
            logger.warning("MON_FAILED_TO_CLOSE_RESULT_SET", e);
        }
    }

    // shut down
    public final void shutdown() {
        // Takes effect only after the current request. A worker blocked in take() sees it when the
        // next request arrives.
        stopped = true;
    }

}
