/*
 * Keeps the counters of an FTP listener in atomic fields so that the threads of many sessions can
 * update them without locks. Each event method bumps its counters, and the connection, login and
 * transfer events also stamp the last-activity time. reset starts a new period but keeps the
 * counts of what is still in progress.
 */
package com.ralreza.server.listener.ftp;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The statistics of an FTP listener: its connections and sessions, logins, transfers and the
 * bytes moved.
 */
public class TransferStats
{
    /**
     * Set when the object is created and again on reset.
     */
    private final AtomicLong startTimeMillis = new AtomicLong(System.currentTimeMillis());
    /**
     * Zero until the first event that stamps activity.
     */
    private final AtomicLong lastActivityMillis = new AtomicLong();
    private final AtomicInteger openConnections = new AtomicInteger();
    private final AtomicInteger activeTransfers = new AtomicInteger();
    private final AtomicInteger transfers = new AtomicInteger();
    private final AtomicInteger failedTransfers = new AtomicInteger();
    private final AtomicInteger logins = new AtomicInteger();
    private final AtomicInteger anonymousLogins = new AtomicInteger();
    private final AtomicInteger closedSessions = new AtomicInteger();
    private final AtomicLong sessionMillis = new AtomicLong();
    private final AtomicLong bytesIn = new AtomicLong();
    private final AtomicLong bytesOut = new AtomicLong();
    private final AtomicLong requestBytes = new AtomicLong();
    private final AtomicLong responseBytes = new AtomicLong();

    /**
     * A client connected.
     */
    public void connectionOpened()
    {
        openConnections.incrementAndGet();
        touch();
    }

    /**
     * A connection was closed.
     * @param sessionMillis how long the session lasted
     * @param transferCount the files it transferred
     */
    public void recordConnectionStats(long sessionMillis, int transferCount)
    {
        // Pairs with connectionOpened: each closed connection must be reported exactly once, or
        // the open count drifts.
        openConnections.decrementAndGet();
        closedSessions.incrementAndGet();
        // Session lengths are summed; e.g. sessions of 1200 ms and 800 ms leave 2000.
        this.sessionMillis.addAndGet(sessionMillis);
        touch();
    }

    /**
     * An authenticated session ended.
     * @param anonymous whether its user was anonymous
     */
    public void handleAnonymous(boolean anonymous)
    {
        // Only anonymous sessions are counted here; a false argument changes nothing.
        if (anonymous)
        {
            anonymousLogins.incrementAndGet();
        }
    }

    /**
     * A user logged in.
     * @param anonymous whether the user is anonymous
     */
    public void recordLogin(boolean anonymous)
    {
        logins.incrementAndGet();
        touch();
    }

    public void recordTransferStart()
    {
        activeTransfers.incrementAndGet();
        touch();
    }

    /**
     * @param ok whether the transfer succeeded
     */
    public void recordTransferEnd(boolean ok)
    {
        // Must follow a recordTransferStart, since it lowers the in-progress count. Every end adds
        // to transfers, and a failed one also adds to failedTransfers.
        activeTransfers.decrementAndGet();
        transfers.incrementAndGet();
        if (!ok)
        {
            failedTransfers.incrementAndGet();
        }
        touch();
    }

    public void recordBytesIn(long count)
    {
        // Byte counts do not stamp activity; only the event methods call touch.
        bytesIn.addAndGet(count);
    }

    public void recordBytesOut(long count)
    {
        bytesOut.addAndGet(count);
    }

    /**
     * @param count the bytes of a processed file sent to the server
     */
    public void addRequestBytes(long count)
    {
        requestBytes.addAndGet(count);
    }

    /**
     * @param count the bytes of a processed file sent to the client
     */
    public void addResponseBytes(long count)
    {
        responseBytes.addAndGet(count);
    }

    /**
     * @return the connections open now
     */
    public int getConnectionCount()
    {
        return openConnections.get();
    }

    /**
     * @return the sessions open now
     */
    public int getSessionCount()
    {
        // Reads the same counter as getConnectionCount.
        return openConnections.get();
    }

    /**
     * @return the transfers in progress
     */
    public int getThreadCount()
    {
        // Counts transfers begun with recordTransferStart and not yet ended.
        return activeTransfers.get();
    }

    /**
     * @return the transfers that failed
     */
    public int getErrorCount()
    {
        return failedTransfers.get();
    }

    public long getStartTimeMillis()
    {
        return startTimeMillis.get();
    }

    public long getLastActivityMillis()
    {
        return lastActivityMillis.get();
    }

    /**
     * Starts the statistics again; the open connections are kept.
     */
    public void reset()
    {
        // openConnections and activeTransfers are not zeroed, because connections and transfers
        // still running will be decremented later, and zeroing them first would push the counts
        // below zero.
        startTimeMillis.set(System.currentTimeMillis());
        lastActivityMillis.set(0);
        transfers.set(0);
        failedTransfers.set(0);
        logins.set(0);
        anonymousLogins.set(0);
        closedSessions.set(0);
        sessionMillis.set(0);
        bytesIn.set(0);
        bytesOut.set(0);
        requestBytes.set(0);
        responseBytes.set(0);
    }

    /**
     * Stamps the wall-clock time of the latest event, in milliseconds since the epoch.
     */
    private void touch()
    {
        lastActivityMillis.set(System.currentTimeMillis());
    }
}
