/*
 * Chooses a group server by passing the available servers and their statistics to
 * ExtremeKeys.maxKeyIn, and computes a count's share of a total.
 */
package com.ralreza.server.listener.groupremote;

import com.ralreza.util.ExtremeKeys;
import com.ralreza.util.ParamValue;

import java.util.List;
import java.util.Map;

/**
 * Chooses a server of the group from the collected statistics.
 */
public class WeightedGroupProxy extends AbstractGroupRemoteStats {

    public WeightedGroupProxy(GroupRemotePolicy gpm) {
        super(gpm);
    }

    @Override
    public String choose(List<String> availableServerIps, Map<String, ParamValue> stats) {
        return ExtremeKeys.maxKeyIn(availableServerIps, stats);
    }

    @Override
    public double ratio(long count, long total) {
        // The cast makes this floating-point division, so 3 of 4 gives 0.75, not 0. A zero total
        // gives NaN or Infinity rather than throwing.
        return count / (double) total;
    }
}
