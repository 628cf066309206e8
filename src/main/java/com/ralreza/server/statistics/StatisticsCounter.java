/*
 * Holds one named statistics value and changes it under the object's lock, so increments, totals
 * and the running average, maximum and minimum never interleave. The samples and sum fields back
 * the last three kinds of update, and reset clears all three fields.
 */
package com.ralreza.server.statistics;

/**
 * One named document counter of {@link StatisticsManager}. According to its use a counter holds a
 * count ({@link #increment()}), a running total ({@link #add(long)}), the average, the largest or
 * the smallest of the values it was given. All updates are atomic with respect to each other.
 */
public final class StatisticsCounter
{
    private final String name;

    private final String description;

    private final boolean characterCount;

    /**
     * What the value means depends on which update method feeds the counter; nothing here keeps a
     * counter to one kind of update.
     */
    private long value;

    /** The number of values an average, maximum or minimum counter has been given. */
    private long samples;

    /** The sum of the values an average counter has been given. */
    private long sum;

    /**
     * @param name
     *            the name of the counter.
     * @param description
     *            the text that describes the counter.
     * @param characterCount
     *            true if the counter totals characters of documents.
     */
    StatisticsCounter(String name, String description, boolean characterCount)
    {
        this.name = name;
        this.description = description;
        this.characterCount = characterCount;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * @return true if the counter totals characters of documents.
     */
    public boolean isCharacterCount()
    {
        return characterCount;
    }

    public synchronized long getValue()
    {
        return value;
    }

    /** Sets the counter back to zero, with no values seen. */
    public synchronized void reset()
    {
        value = 0L;
        samples = 0L;
        // Clearing samples as well makes the next maximum or minimum take its first value as is.
        sum = 0L;
    }

    synchronized void increment()
    {
        value++;
    }

    synchronized void add(long amount)
    {
        value += amount;
    }

    /** Makes the value the average of all values given so far. */
    synchronized void updateAverage(long sample)
    {
        samples++;
        sum += sample;
        // Integer division truncates: samples 3 and 4 give sum 7 over 2 samples, so the value is
        // 3.
        value = sum / samples;
    }

    synchronized void updateMaximum(long sample)
    {
        // The first sample is taken as is rather than compared with the starting 0; otherwise a
        // minimum of positive values would stay 0, and a maximum of negative ones likewise.
        value = samples++ == 0 ? sample : Math.max(value, sample);
    }

    synchronized void updateMinimum(long sample)
    {
        value = samples++ == 0 ? sample : Math.min(value, sample);
    }
}
