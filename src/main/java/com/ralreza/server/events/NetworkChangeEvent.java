/*
 * Event whose source is the network settings from before a change; EventObject rejects a null
 * source with IllegalArgumentException, so the old settings must always be given.
 */
package com.ralreza.server.events;

import java.util.EventObject;

/**
 * Sent when the network interface settings have changed; the source is the settings as they were
 * before the change.
 */
public class NetworkChangeEvent extends EventObject
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public NetworkChangeEvent(Object oldPolicy)
    {
        super(oldPolicy);
    }
}
