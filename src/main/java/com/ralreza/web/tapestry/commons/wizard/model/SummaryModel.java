/*
 * Groups summary rows by step in a hash map and reads them back for a chosen list of steps. The
 * result follows the order of the given steps, not the map's order.
 */
package com.ralreza.web.tapestry.commons.wizard.model;

import com.ralreza.web.tapestry.commons.wizard.core.Step;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The summary rows a wizard registers, by step; a step may have several rows, kept in the order
 * they were added.
 */
public class SummaryModel {

    private final Map<Step, List<Summary>> _summaries = new HashMap<Step, List<Summary>>();

    public void add(Summary summary) {
        // Step's equals and hashCode decide which rows share a list; a null step is accepted as a
        // HashMap key.
        _summaries.computeIfAbsent(summary.getStep(), s -> new ArrayList<Summary>()).add(summary);
    }

    /**
     * @return The rows of the given steps, in the order of the steps; steps with no rows add none.
     */
    public List<Summary> getSummaries(List<Step> steps) {
        List<Summary> result = new ArrayList<Summary>();
        // A step listed twice adds its rows twice.
        for (Step step : steps) {
            List<Summary> rows = _summaries.get(step);
            if (rows != null) {
                result.addAll(rows);
            }
        }
        return result;
    }
}
