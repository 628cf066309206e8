package com.ralreza.util;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements human-friendly natural ordering.
 */
public final class NaturalOrderComparator implements Comparator<String>
{
    /**
     * The singleton instance.
     */
    public static final Comparator<String> NATURAL = new NaturalOrderComparator();

    /**
     * One or more positive numbers, i.e. [0-9].
     */
    private static final Pattern DIGITS = Pattern.compile("[0-9]+");

    /**
     * Pairwise compare two strings, comparing runs of decimal digits by
     * numeric value and the text between them case-insensitively.
     *
     * {@code null} sorts before any string. Numbers are only compared while
     * the text before them has the same length in both strings; numerically
     * equal numbers with a different count of digits are compared by their
     * raw digits. Whatever remains after the last compared number is
     * compared case-insensitively.
     *
     * @param s1
     * @param s2
     * @return A negative value, zero, or a positive value if {@code s1}
     *         appears before, equal to, or after {@code s2}, respectively.
     */
    @Override
    public int compare(final String s1, final String s2)
    {
        int result = 0;
        if (s1 == null)
        {
            result = (s2 == null ? 0 : -1);
        }
        else if (s2 == null)
        {
            result = 1;
        }
        else
        {
            final Matcher digits1 = DIGITS.matcher(s1);
            final Matcher digits2 = DIGITS.matcher(s2);
            // This is the end offset of the last compared number in s1, and both strings are cut
            // at this offset.
            int postionGroupedEnd = 0;
            while (digits1.find() && digits2.find() && result == 0)
            {
                int lower1 = digits1.start();
                int lower2 = digits2.start();
                int limit1 = digits1.end();
                //  The text before the numbers must have the same length.
                int delta1 = lower1 - postionGroupedEnd;
                int delta2 = lower2 - postionGroupedEnd;
                // Once the text before the numbers differs in length, number comparison stops and
                // the rest is compared as text. For "ab1" vs "a1", the whole strings are compared
                // case-insensitively.
                if (delta1 != delta2)
                {
                    break;
                }
                result = compareSegment(s1, s2, postionGroupedEnd, delta1);
                if (result == 0)
                {
                    final String g1 = digits1.group();
                    final String g2 = digits2.group();
                    try
                    {
                        // For example, "file2" vs "file10" compares 2 with 10 and gives a negative
                        // result, whereas plain text order would put "file10" first.
                        long part1 = Long.parseLong(g1);
                        long part2 = Long.parseLong(g2);
                        result = DeepObjects.compare(part1, part2);
                        // For example, "07" vs "7" compares '0' with '7' and gives a negative
                        // result.
                        if (result == 0 && g1.length() != g2.length())
                        {   //  Numerically equal, but with different numbers
                            //  of digits: compare the raw digits.
                            result = compareChars(g1, g2);
                        }
                    }
                    catch (NumberFormatException nfe)
                    {   //  Too large for a long.
                        // Runs too long for a long are compared exactly as BigInteger values.
                        result = new BigInteger(g1).compareTo(new BigInteger(g2));
                    }
                }
                postionGroupedEnd = limit1;
            }
            if (result == 0)
            {
                if (postionGroupedEnd == 0)
                {
                    result = s1.compareToIgnoreCase(s2);
                }
                else
                {   //  Compare the remainders after the last compared number.
                    // s2 may be shorter than the offset taken from s1. s1 is always long enough,
                    // because the offset is the end of a match in s1.
                    String s2Normalized = s2.length() >= postionGroupedEnd ? s2.substring(postionGroupedEnd) : "";
                    String s1Normalized = s1.substring(postionGroupedEnd);
                    result = s1Normalized.compareToIgnoreCase(s2Normalized);
                }
            }
        }
        return result;
    }

    /**
     * Compare the chars pairwise up to the length of the shorter string.
     *
     * @param left
     * @param right
     * @return A negative value, zero, or a positive value if the chars in
     *         {@code left} appear before, equal to, or after {@code right},
     *         respectively.
     */
    private int compareChars(String left, String right)
    {
        // Returns 0 when one string is a prefix of the other.
        char[] leftUnits = left.toCharArray();
        char[] rightUnits = right.toCharArray();
        int count = Math.min(leftUnits.length, rightUnits.length);
        int result = 0;
        for (int i = 0; i < count && result == 0; ++i)
        {
            char l = leftUnits[i];
            char r = rightUnits[i];
            result = Character.compare(l, r);
        }
        return result;
    }

    /**
     * Both strings must have at least lower + length chars. The caller guarantees this, because
     * both numbers start at that position.
     */
    private int compareSegment(String s1, String s2, int lower, int length)
    {
        int limit = lower + length;
        String seg1 = s1.substring(lower, limit);
        String seg2 = s2.substring(lower, limit);
        return seg1.compareToIgnoreCase(seg2);
    }
}
