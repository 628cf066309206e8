/*
 * A TimerTask that, on each run, records the time and asks AccessManager to clean up sessions;
 * callers read the last run time and how much of timeoutMillis is left after it.
 */
package com.ralreza.server.security.access;

import java.util.TimerTask;

public class IdleCheckTask
        extends TimerTask
{
    private long lastTouchTime;

    private long timeoutMillis;

    public IdleCheckTask( long timeoutMillis )
    {
        touch();
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void run()
    {
        touch();
        // called for its session cleanup; the result is not needed
        AccessManager.getInstance().getSessionsAfterCleanup();
    }

    private synchronized void touch()
    {
        lastTouchTime = System.currentTimeMillis();
    }

    public synchronized long getLastTouchTime()
    {
        return lastTouchTime;
    }

    public long getRemainingTime()
    {
        // For example, a timeout of 60000 and a last touch 15000 ms ago gives 45000; the result
        // turns negative once the timeout has passed.
        return getLastTouchTime() + timeoutMillis - System.currentTimeMillis();
    }
}
