/*
 * Checked exception for statistics counter failures, with message, message-and-cause and
 * cause-only constructors that pass straight through to Exception.
 */
package com.ralreza.server.statistics;

/**
 * Thrown when a statistics counter cannot be found or updated.
 */
public class StatisticsCounterException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public StatisticsCounterException(String message)
    {
        super(message);
    }

    public StatisticsCounterException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public StatisticsCounterException(Throwable cause)
    {
        super(cause);
    }
}
