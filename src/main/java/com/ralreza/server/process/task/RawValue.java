/*
 * An immutable timestamp taken when the value is built, together with the pattern for its text
 * form. The constructor picks the default pattern for a null or blank one and checks the pattern
 * before storing anything. getDate returns a copy, and toString formats the time with the stored
 * pattern.
 */
package com.ralreza.server.process.task;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date and time value of a process attribute: the moment it was created and the pattern
 * ({@link SimpleDateFormat} syntax) its text form uses. Consumers that want the time itself use
 * {@link #getDate()}; the others use the text.
 */
public final class RawValue
{
    /** The pattern used when none is given: ISO 8601 with milliseconds and zone offset. */
    public static final String DEFAULT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    private final Date _date;
    private final String _pattern;

    /**
     * Creates the value of the current time.
     *
     * @param pattern the pattern of the text form; null or empty for {@link #DEFAULT_PATTERN}
     * @throws IllegalArgumentException if the pattern is invalid
     */
    public RawValue(String pattern)
    {
        // Only a null or all-blank pattern falls back to the default. Any other pattern is kept
        // untrimmed.
        _pattern = pattern == null || pattern.trim().isEmpty() ? DEFAULT_PATTERN : pattern;
        // Building a formatter here only checks the pattern, and the formatter itself is
        // discarded. A bad pattern throws IllegalArgumentException before the time is taken.
        new SimpleDateFormat(_pattern);
        _date = new Date();
    }

    public Date getDate()
    {
        // Returns a clone because Date is mutable, so callers cannot change the stored time.
        return (Date) _date.clone();
    }

    public String getPattern()
    {
        return _pattern;
    }

    /**
     * @return the time formatted with the pattern
     */
    @Override
    public String toString()
    {
        // Creates a new SimpleDateFormat on each call, so no formatter is shared between threads.
        // It formats in the default time zone.
        return new SimpleDateFormat(_pattern).format(_date);
    }
}
