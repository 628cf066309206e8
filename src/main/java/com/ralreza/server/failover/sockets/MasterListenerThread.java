/*
 * ListenerThread for the master end of the failover link: it passes the name Master_Listener to
 * the superclass and returns the master link address from FailoverPolicy as its bind address.
 */
package com.ralreza.server.failover.sockets;

import com.ralreza.server.failover.FailoverPolicy;

/**
 * The listener of the master end of the failover link: it accepts the standby's connection on the
 * master address and answers its heartbeats and synchronization frames.
 */
public class MasterListenerThread extends ListenerThread
{
    public MasterListenerThread()
    {
        super("Master_Listener");
    }

    @Override
    String bindAddress()
    {
        return FailoverPolicy.MASTER_IP;
    }
}
