/*
 * Callback for network settings changes, which may refuse a change by throwing
 * NetworkChangeException.
 */
package com.ralreza.server.events;

/**
 * Told when the network interface settings have changed.
 */
public interface NetworkChangeListener
{
    void onNetworkChange(NetworkChangeEvent event) throws NetworkChangeException;
}
