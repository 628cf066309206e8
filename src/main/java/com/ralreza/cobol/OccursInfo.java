/*
 * Holds an OCCURS clause as a lower bound, an upper bound and an optional depending-on field name.
 * The clause counts as variable exactly when that name is non-null. Both getFixedCount and
 * getFallbackCount give the upper bound, so a variable table is always sized at its largest.
 */
package com.ralreza.cobol;

/**
 * The OCCURS clause of an item: a fixed number of occurrences ("OCCURS 5 TIMES"), or a number
 * read from another field ("OCCURS 1 TO 10 TIMES DEPENDING ON COUNT-FIELD").
 */
public final class OccursInfo
{
    private final int minCount;
    private final int maxCount;
    private final String dependingOn;

    /**
     * @param minCount    The lower bound of a variable count (0 for a fixed count).
     * @param maxCount    The fixed count, or the upper bound of a variable count.
     * @param dependingOn The field that holds the count, or <code>null</code> for a fixed count.
     */
    public OccursInfo(final int minCount, final int maxCount, final String dependingOn)
    {
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.dependingOn = dependingOn;
    }

    public int getMinCount()
    {
        return minCount;
    }

    public int getFixedCount()
    {
        return maxCount;
    }

    /**
     * @return The count used when the depending-on field cannot be read: the upper bound.
     */
    public int getFallbackCount()
    {
        return maxCount;
    }

    public boolean isDynamic()
    {
        return dependingOn != null;
    }

    public String getDependingOn()
    {
        return dependingOn;
    }

    /**
     * @return The clause as written in a copybook.
     */
    @Override
    public String toString()
    {
        // For example, (1, 10, "COUNT-FIELD") gives OCCURS 1 TO 10 TIMES DEPENDING ON COUNT-FIELD,
        // while (0, 5, null) gives OCCURS 5 TIMES and leaves out the lower bound.
        return isDynamic()
            ? "OCCURS " + minCount + " TO " + maxCount + " TIMES DEPENDING ON " + dependingOn
            : "OCCURS " + maxCount + " TIMES";
    }
}
