/*
 * Immutable snapshot of one TCP listener's load. The constructor fixes the current and peak counts
 * of requests and connections, and the getters return them unchanged. One derived value divides
 * requests by connections. With a final class and final fields, a snapshot never changes after it
 * is built.
 */
package com.ralreza.server.listener;

/**
 * The request and connection counts of one TCP listener policy, as the health page shows them.
 */
public final class TcpListenerStatistics
{
    private final String policyName;
    private final long numRequests;
    private final long maxNumRequests;
    private final long numConnections;
    private final long maxNumConnections;

    /**
     * @param policyName the display name of the listener policy
     * @param numRequests the requests being processed
     * @param maxNumRequests the most requests processed at once
     * @param numConnections the connections open
     * @param maxNumConnections the most connections open at once
     */
    public TcpListenerStatistics(String policyName, long numRequests, long maxNumRequests, long numConnections,
                                 long maxNumConnections)
    {
        this.policyName = policyName;
        this.numRequests = numRequests;
        this.maxNumRequests = maxNumRequests;
        this.numConnections = numConnections;
        this.maxNumConnections = maxNumConnections;
    }

    public String getPolicyName()
    {
        return policyName;
    }

    public long getNumRequests()
    {
        return numRequests;
    }

    public long getMaxNumRequests()
    {
        return maxNumRequests;
    }

    public long getNumConnections()
    {
        return numConnections;
    }

    public long getMaxNumConnections()
    {
        return maxNumConnections;
    }

    /**
     * @return the requests per open connection; 0 when no connection is open
     */
    public double getNumRequestsPerConnection()
    {
        // The zero check keeps double division from giving Infinity or NaN. For example, 12
        // requests over 4 connections gives 3.0, and 5 requests over 0 connections gives 0.
        return (numConnections == 0) ? 0 : (double) numRequests / numConnections;
    }
}
