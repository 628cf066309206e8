/*
 * Maps each remote policy name of the group to its maximum size, taken by position from the
 * group's size array. It then sends a message to the first server whose policy accepts the
 * message's body size.
 */
package com.ralreza.server.listener.groupremote;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chooses, in configured order, the first available server whose remote policy takes documents
 * of the message's size. A policy without a maximum (-1) takes any size.
 */
public class DocSizePolicyChooser extends AbstractRemoteSelector
{
    private final Map<String, Long> _maxSizes = new HashMap<>();

    public DocSizePolicyChooser(GroupRemotePolicy grp)
    {
        List<String> names = grp.getRemotePolicyNames();
        long[] maxSizes = grp.getMaxSizes();
        for (int i = 0; i < names.size(); i++)
        {
            // A name beyond the end of the array, or any name when the array is null, gets -1,
            // meaning no limit.
            _maxSizes.put(names.get(i), ((maxSizes != null) && (i < maxSizes.length)) ? maxSizes[i] : -1L);
        }
    }

    @Override
    public String selectServer(List<String> availableServers, ProcessState state, DataFunnel funnel)
    {
        long size;
        try
        {
            // A message with no body counts as size 0.
            size = (funnel == null) ? 0 : funnel.getSize();
        }
        catch (com.ralreza.server.process.DataFunnelExportException e)
        {
            // A body that cannot be read counts as empty.
            size = 0;
        }
        for (String server : availableServers)
        {
            // Hosts of one cloud policy share its limit, looked up by policy name; e.g. with a
            // limit of 1000, a 1500-byte body skips that policy.
            Long max = _maxSizes.get(policyNameOf(server));
            if ((max == null) || (max < 0) || (size <= max))
            {
                return server;
            }
        }
        return null;
    }
}
