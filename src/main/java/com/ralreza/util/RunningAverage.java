package com.ralreza.util;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Holds {@code N} last samples and convenience methods for computing their average.
 */
public class RunningAverage {

    private final Queue<Long> samples = new LinkedList<>();
    private final int maxSize;
    private long total;
    private int count;
    private float average;

    /**
     * Creates an instance of this {@code RunningAverage} for up to given size samples.
     * @param size - Capacity.
     * @throws IllegalArgumentException If the specified {@code size < 1}.
     */
    public RunningAverage(final int size) {
        if (size < 1) {
            throw new IllegalArgumentException("Illegal max size " + size);
        }
        maxSize = size;
    }

    /**
     * Adds a new sample to the queue and calculates average accordingly.
     * @param sample - The new value.
     * @return the new average with the addition of specified sample.
     */
    public float addSample(final long sample) {
        // Until maxSize samples are held, count grows; after that the oldest sample is dropped and
        // count stays at maxSize.
        if (count < this.maxSize) {
            samples.offer(sample);
            count++;
            total = total + sample;
        } else {
            final long old = samples.remove();
            samples.offer(sample);
            total = total - old + sample;
        }
        // E.g. size 3 with samples 1, 2, 3 gives 2; adding 7 drops 1, total becomes 12, average 4.
        average = (float) total / count;
        return average;
    }

    /**
     * @return the average of all the previous sample values so far.
     */
    public float getAverage() {
        // Returns 0 before the first sample.
        return average;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "Running Average {" + total + " / " + count + " = " + getAverage()
                + " " + samples.toString() + "}";
    }

}
