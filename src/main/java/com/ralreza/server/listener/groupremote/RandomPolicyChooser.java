/*
 * Picks uniformly among the available servers, ignoring the message and the list order.
 */
package com.ralreza.server.listener.groupremote;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Chooses one of the available servers at random.
 */
public class RandomPolicyChooser extends AbstractRemoteSelector
{
    @Override
    public String selectServer(List<String> availableServers, ProcessState state, DataFunnel funnel)
    {
        // ThreadLocalRandom avoids sharing one generator across threads; nextInt throws on an
        // empty list.
        return availableServers.get(ThreadLocalRandom.current().nextInt(availableServers.size()));
    }
}
