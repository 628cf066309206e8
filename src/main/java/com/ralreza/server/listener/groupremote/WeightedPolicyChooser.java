/*
 * Reads each policy's weight by position from the group's weight array. It then draws a random
 * number below the sum of the available servers' weights and walks the list, subtracting weights
 * until the number drops below zero.
 */
package com.ralreza.server.listener.groupremote;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Chooses a server at random, each with a chance in proportion to the weight of its remote
 * policy. A policy without a weight (-1) weighs 1.
 */
public class WeightedPolicyChooser extends AbstractRemoteSelector
{
    private final Map<String, Long> _weights = new HashMap<>();

    public WeightedPolicyChooser(GroupRemotePolicy grp)
    {
        List<String> names = grp.getRemotePolicyNames();
        long[] weights = grp.getWeights();
        for (int i = 0; i < names.size(); i++)
        {
            long weight = ((weights != null) && (i < weights.length)) ? weights[i] : -1L;
            // Missing or negative weights become 1. A weight of 0 is kept and leaves that server
            // out, unless every server weighs 0.
            _weights.put(names.get(i), (weight < 0) ? 1L : weight);
        }
    }

    @Override
    public String selectServer(List<String> availableServers, ProcessState state, DataFunnel funnel)
    {
        long total = 0;
        for (String server : availableServers)
        {
            total += weightOf(server);
        }
        if (total <= 0)
        {
            // When all weights are zero, the first server is taken.
            return availableServers.get(0);
        }
        long pick = ThreadLocalRandom.current().nextLong(total);
        for (String server : availableServers)
        {
            // For example, weights 3 and 1 give a total of 4: picks 0 to 2 land on the first
            // server and 3 lands on the second.
            pick -= weightOf(server);
            if (pick < 0)
            {
                return server;
            }
        }
        return availableServers.get(availableServers.size() - 1);
    }

    private long weightOf(String server)
    {
        Long weight = _weights.get(policyNameOf(server));
        return (weight == null) ? 1L : weight;
    }
}
