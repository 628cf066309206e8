/*
 * Always picks the first server in the available list, so list order decides priority.
 */
package com.ralreza.server.listener.groupremote;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;

import java.util.List;

/**
 * Chooses the first available server in configured order; the others take over while it is
 * unavailable.
 */
public class FailoverPolicyChooser extends AbstractRemoteSelector
{
    @Override
    public String selectServer(List<String> availableServers, ProcessState state, DataFunnel funnel)
    {
        // Relies on the list never being empty; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        return availableServers.get(0);
    }
}
