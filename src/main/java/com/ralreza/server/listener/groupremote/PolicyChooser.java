/*
 * Defines how a server is chosen for each message, plus hooks the sending code calls around each
 * request. Every hook has a do-nothing default, so a subclass overrides only the ones it uses. A
 * server key is either a policy name or a policy name and a host joined by a slash.
 */
package com.ralreza.server.listener.groupremote;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;

import java.util.List;

/**
 * Chooses the server of a group that a message is sent to, following the group's strategy. A
 * chooser is told when each request to a server starts and ends, so that the strategies that
 * choose from statistics can gather them.
 */
public abstract class PolicyChooser
{
    /**
     * @param availableServers the keys of the servers that may be chosen, in configured order;
     * never empty
     * @param state the state of the message
     * @param funnel the body of the message
     * @return the key of the chosen server, or null when none fits
     */
    public abstract String selectServer(List<String> availableServers, ProcessState state, DataFunnel funnel);

    /**
     * A request is sent to a server.
     * @param serverKey the key of the server
     */
    public void requestStarted(String serverKey)
    {
    }

    /**
     * A request to a server has ended.
     * @param serverKey the key of the server
     * @param count the size of the response, or -1 when the request failed
     * @param time the time the request took, in milliseconds
     */
    public void requestCompleted(String serverKey, long count, long time)
    {
    }

    /**
     * The response of the chosen server has been prepared.
     * @param state the state of the message
     */
    public void responsePrepared(ProcessState state)
    {
    }

    /**
     * @param state the state of the message
     * @return whether sending the message is to be skipped
     */
    public boolean shouldSkip(ProcessState state)
    {
        // By default nothing is skipped.
        return false;
    }

    /**
     * Leaves the server the message was sent to out of the next choices for that message.
     * @param state the state of the message
     */
    public void removeFailedPolicy(ProcessState state)
    {
    }

    /**
     * @param state the state of the message
     * @return whether servers are left to send the message to again
     */
    public boolean hasPolicies(ProcessState state)
    {
        // With this default, a subclass that tracks no failures reports no servers left.
        return false;
    }

    /**
     * @param serverKey "policyName" or "policyName/host"
     * @return the name of the remote policy of the server
     */
    protected static String policyNameOf(String serverKey)
    {
        // Only the first slash splits the key, e.g. "east/h1" gives "east", and "east" stays
        // "east".
        int slash = serverKey.indexOf('/');
        return (slash < 0) ? serverKey : serverKey.substring(0, slash);
    }
}
