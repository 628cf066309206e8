/*
 * Overrides the child-selection and load-ratio steps of AbstractGroupRemoteStats for statistics
 * built from a GroupRemotePolicy.
 */
package com.ralreza.server.listener.groupremote;

import com.ralreza.util.ExtremeKeys;
import com.ralreza.util.ParamValue;

import java.util.List;
import java.util.Map;

public class GroupRemoteStatistics extends AbstractGroupRemoteStats
{
    public GroupRemoteStatistics(GroupRemotePolicy policy)
    {
        super(policy);
    }

    @Override
    public String choose(List<String> childWeightNames, Map<String, ParamValue> v)
    {
        // Selection is delegated to ExtremeKeys.minKeyIn over the child names and their values.
        return ExtremeKeys.minKeyIn(childWeightNames, v);
    }

    @Override
    public double ratio(long capacity, long load)
    {
        // Load 30 and capacity 120 give 0.25; because the division is in double, a zero capacity
        // yields Infinity, or NaN when load is also 0.
        return ((double) load) / capacity;
    }
}
