package com.ralreza.server.listener;

/**
 * The running side of a network policy: what a policy's getPeer() returns, and what the
 * communication manager starts, stops and keeps while the policy is enabled.
 */
public interface ListenerPeer {

    /**
     * Starts listening, or connecting, for the policy.
     * @throws ListenerException if the peer cannot start
     */
    public void startListener() throws ListenerException;

    /**
     * Stops the peer and frees what it holds.
     * @throws ListenerException if the peer cannot stop
     */
    public void stopListener() throws ListenerException;

    /**
     * @return the policy this peer runs for, or null when it runs for none
     */
    public AbstractNetworkPolicy getNetworkPolicy();
}
