/*
 * Static helpers that feed a value into a StatisticsCounter by the kind of update wanted, and do
 * nothing when the counter is null. The private constructor keeps the class from being
 * instantiated outside itself.
 */
package com.ralreza.server.statistics;

import com.ralreza.server.listener.ProcessState;

/**
 * Records the figures of processed documents in the counters of {@link StatisticsManager}. A null
 * counter (one whose lookup failed) is passed over.
 */
public final class StatisticsRecorder
{
    private StatisticsRecorder()
    {
    }

    /**
     * Tells whether the state of a request can be recorded: there is one.
     *
     * @param state
     *            the state of the request.
     * @return true if the state is not null.
     */
    public static boolean isRecordable(ProcessState state)
    {
        // Only null is refused; the state is not inspected further.
        return state != null;
    }

    /** Counts one more event. */
    public static void increment(StatisticsCounter counter, ProcessState state)
    {
        // Skipping null lets callers pass a counter straight from a failed lookup without checking
        // it first; the same guard opens every update method below.
        if (counter != null)
        {
            counter.increment();
        }
    }

    /** Adds an amount to a running total. */
    public static void add(StatisticsCounter counter, long amount, ProcessState state)
    {
        if (counter != null)
        {
            // The amount is added as given, so a negative amount lowers the total.
            counter.add(amount);
        }
    }

    /** Takes a value into an average. */
    public static void updateAverage(StatisticsCounter counter, long sample, ProcessState state)
    {
        if (counter != null)
        {
            counter.updateAverage(sample);
        }
    }

    /** Keeps the largest value. */
    public static void updateMaximum(StatisticsCounter counter, long sample, ProcessState state)
    {
        if (counter != null)
        {
            counter.updateMaximum(sample);
        }
    }

    /** Keeps the smallest value. */
    public static void updateMinimum(StatisticsCounter counter, long sample, ProcessState state)
    {
        if (counter != null)
        {
            counter.updateMinimum(sample);
        }
    }
}
