/*
 * Carries, for one service URI, the chosen remote policy name, optional remote path and Host
 * header overrides, and two lists of candidate remote endpoints. It is a plain bean: the getters
 * return the stored values and lists themselves. Only the list setters alter what they receive,
 * turning null into a new empty list so the two lists are never null.
 */
package com.ralreza.server.listener;

import java.util.ArrayList;
import java.util.List;

/**
 * The binding of one service URI of a virtual directory (its own URI or that of an operation,
 * e.g. a WSDL service port) to the remote policy that requests for it are sent to, with the
 * remote path and Host header used there and the remote policies offered for the URI.
 */
public class BoundRemotePolicy
{
    /**
     * The URI of the service as the directory or its WSDL gives it.
     */
    private String _originalUri;

    /**
     * The name of the remote policy bound to the URI; empty while none is chosen.
     */
    private String _remotePolicyName;

    /**
     * The path requests are sent to on the remote, or null for the path of the URI.
     */
    private String _remotePath;

    /**
     * The Host header sent to the remote, or null for the remote's own.
     */
    private String _hostHeader;

    /**
     * The remote policies whose protocol, host and port match the URI.
     */
    private List<ListenerEndpoint> _matchingPolicies = new ArrayList<>();

    /**
     * The remote policies that do not match the URI, offered when all remotes are shown.
     */
    private List<ListenerEndpoint> _lightweightPolicies = new ArrayList<>();

    public String getOriginalUri()
    {
        return _originalUri;
    }

    public void setOriginalUri(String originalUri)
    {
        _originalUri = originalUri;
    }

    public String getRemotePolicyName()
    {
        return _remotePolicyName;
    }

    public void setRemotePolicyName(String remotePolicyName)
    {
        // Stored as given; nothing here turns null into an empty name.
        _remotePolicyName = remotePolicyName;
    }

    public String getRemotePath()
    {
        return _remotePath;
    }

    public void setRemotePath(String remotePath)
    {
        _remotePath = remotePath;
    }

    public String getHostHeader()
    {
        return _hostHeader;
    }

    public void setHostHeader(String hostHeader)
    {
        _hostHeader = hostHeader;
    }

    public List<ListenerEndpoint> getMatchingPolicies()
    {
        // Returns the held list itself, so adding to it changes this binding. A list given to the
        // setter is kept, not copied, and stays shared with the caller.
        return _matchingPolicies;
    }

    public void setMatchingPolicies(List<ListenerEndpoint> matchingPolicies)
    {
        // Null becomes a new empty list, so callers can iterate without a null check. For example,
        // after setMatchingPolicies(null), getMatchingPolicies().size() is 0.
        _matchingPolicies = (matchingPolicies == null) ? new ArrayList<ListenerEndpoint>() : matchingPolicies;
    }

    public List<ListenerEndpoint> getLightweightPolicies()
    {
        return _lightweightPolicies;
    }

    public void setLightweightPolicies(List<ListenerEndpoint> lightweightPolicies)
    {
        // Same rule as the matching list: null becomes a new empty list, and any other list is
        // kept as passed.
        _lightweightPolicies = (lightweightPolicies == null) ? new ArrayList<ListenerEndpoint>() : lightweightPolicies;
    }
}
