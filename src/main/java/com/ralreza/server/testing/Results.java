/*
 * Collects load-test figures from concurrent clients behind one lock. update counts each request
 * while gathering, stopGathering ends the test once and stamps the end time, and setResponse
 * records the outcome of a single request and also ends the test. Iteration tests stop themselves
 * once the planned count is reached, while time-based ones need a caller to stop them. The getters
 * derive the average and the throughput from the running totals.
 */
package com.ralreza.server.testing;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;

/**
 * The results of a load test, gathered from all virtual clients: the number of requests and
 * errors, the shortest, longest and average response time (milliseconds) and the throughput, and
 * for a single test request the request state and the failure. The test is done once gathering
 * has stopped, all planned iterations are in, or the single response has been captured.
 */
public class Results
{
    private String displayString = "";
    private boolean timeBased;
    private int time;
    private int totalRequests;
    private boolean gathering = true;
    /**
     * The clock starts when the object is made, so throughput includes any time before the first
     * request.
     */
    private long startTime = System.currentTimeMillis();
    private long endTime;
    private int requests;
    private int errors;
    private long totalElapsed;
    private long minTime;
    private long maxTime;
    private boolean responseSet;
    private ProcessState processState;
    private Exception exception;

    /**
     * @return the test the results belong to, as shown to the user.
     */
    public synchronized String getDisplayString()
    {
        return displayString;
    }

    public synchronized void setDisplayString(String displayString)
    {
        this.displayString = displayString;
    }

    public synchronized boolean isTimeBased()
    {
        return timeBased;
    }

    public synchronized void setTimeBased(boolean timeBased)
    {
        this.timeBased = timeBased;
    }

    /**
     * @return the planned duration of a time-based test, in seconds.
     */
    public synchronized int getTime()
    {
        return time;
    }

    public synchronized void setTime(int time)
    {
        this.time = time;
    }

    /**
     * @return the planned requests of an iteration test.
     */
    public synchronized int getTotalRequests()
    {
        return totalRequests;
    }

    public synchronized void setTotalRequests(int totalRequests)
    {
        this.totalRequests = totalRequests;
    }

    /**
     * Takes in one request while gathering.
     *
     * @param elapsed
     *            the response time in milliseconds (0 for a failed request).
     * @param error
     *            true if the request failed.
     */
    public synchronized void update(long elapsed, boolean error)
    {
        // Once gathering has stopped, late requests are ignored, so the figures stay as they were
        // at the end.
        if (!gathering)
        {
            return;
        }
        requests++;
        if (error)
        {
            errors++;
        }
        else
        {
            // requests - errors == 1 marks the first success, whose time is taken as is: an error
            // followed by a 40 ms success gives minTime 40 rather than 0.
            minTime = requests - errors == 1 ? elapsed : Math.min(minTime, elapsed);
            maxTime = Math.max(maxTime, elapsed);
            // Failed requests add nothing to the times, which matches getAverageTime dividing by
            // successes only.
            totalElapsed += elapsed;
        }
        // A totalRequests of 0 means no planned count, so only an explicit stop ends such a test.
        if (!timeBased && totalRequests > 0 && requests >= totalRequests)
        {
            stopGathering();
        }
    }

    /**
     * Keeps the outcome of a single test request.
     *
     * @param funnel
     *            the response.
     * @param state
     *            the state of the request.
     * @param exception
     *            the failure, or null.
     */
    public synchronized void setResponse(DataFunnel funnel, ProcessState state, Exception exception)
    {
        this.processState = state;
        this.exception = exception;
        this.responseSet = true;
        stopGathering();
    }

    /** Stops taking in requests: the test is done. */
    public synchronized void stopGathering()
    {
        // The guard keeps the first end time when the test is stopped more than once.
        if (gathering)
        {
            gathering = false;
            endTime = System.currentTimeMillis();
        }
    }

    public synchronized boolean isTestDone()
    {
        return !gathering || responseSet;
    }

    public synchronized int getRequests()
    {
        return requests;
    }

    public synchronized int getErrors()
    {
        return errors;
    }

    /** @return the shortest response time in milliseconds, 0 without successful requests. */
    public synchronized long getMinTime()
    {
        return minTime;
    }

    /** @return the longest response time in milliseconds. */
    public synchronized long getMaxTime()
    {
        return maxTime;
    }

    /** @return the average response time of the successful requests, in milliseconds. */
    public synchronized long getAverageTime()
    {
        int successes = requests - errors;
        // This is integer division over successes: 300 ms over 3 successes gives 100, and no
        // successes gives 0 instead of a division by zero.
        return successes == 0 ? 0 : totalElapsed / successes;
    }

    /** @return the requests per second so far. */
    public synchronized double getThroughput()
    {
        // While gathering, the rate is measured up to now; after the stop it is fixed at the end
        // time.
        long end = gathering ? System.currentTimeMillis() : endTime;
        // Taking at least one millisecond avoids dividing by zero; 50 requests over 2000 ms give
        // 25.0 per second.
        long millis = Math.max(1, end - startTime);
        return requests * 1000.0 / millis;
    }

    /** @return the state of the single test request, or null. */
    public synchronized ProcessState getProcessState()
    {
        return processState;
    }

    /** @return the failure of the single test request, or null. */
    public synchronized Exception getException()
    {
        return exception;
    }
}
