/*
 * Holds the fixed identity of one group member (policy name, description and optional host), plus
 * a state and a retry time that change while the group runs.
 */
package com.ralreza.server.listener.groupremote;

import com.ralreza.util.StringUtils;

/**
 * One server of a group: a remote policy, or a host of a remote policy that a cloud policy
 * spreads over several hosts, with its state.
 */
public class ServerEntry
{
    private final String _policyName;
    private final String _description;

    /**
     * The host of a cloud server; empty for the remote policy's own server.
     */
    private final String _serverName;

    /**
     * Volatile, so a state set by one thread is seen by others that read it without a lock.
     */
    private volatile ServerState _state;

    /**
     * When a server in WAIT state may be tried again, in milliseconds since the epoch.
     */
    private volatile long _retryTime;

    public ServerEntry(String policyName, String description, String serverName, ServerState state)
    {
        _policyName = policyName;
        _description = description;
        _serverName = serverName;
        _state = state;
    }

    public String getPolicyName()
    {
        return _policyName;
    }

    public String getDescription()
    {
        return _description;
    }

    public String getServerName()
    {
        return _serverName;
    }

    /**
     * @return whether the entry is a host of a cloud policy rather than the policy's own server
     */
    public boolean isCloudServer()
    {
        return !StringUtils.isEmpty(_serverName);
    }

    public ServerState getState()
    {
        return _state;
    }

    public void setState(ServerState state)
    {
        _state = state;
    }

    public long getRetryTime()
    {
        return _retryTime;
    }

    public void setRetryTime(long retryTime)
    {
        // The retry time matters only while the state is WAIT. The two fields are volatile
        // separately and are not updated together, so set the time before switching to WAIT.
        _retryTime = retryTime;
    }
}
