/*
 * Event carrying a copy of the time read just before a system clock change, plus a flag, computed
 * once at construction, that tells whether that time is not after the clock as read then.
 */
package com.ralreza.server.events;

import java.util.Date;
import java.util.EventObject;

/**
 * Sent when the system time has been changed; the source is the time taken just before the change.
 */
public class TimeChangeEvent extends EventObject
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    /** Whether the time before the change was not later than the clock when the event was made. */
    private final boolean previousDateValid;

    public TimeChangeEvent(Date date)
    {
        // Copies the given Date so later changes by the caller cannot alter the event; a null date
        // throws NullPointerException here, and a date equal to the current clock counts as valid.
        super(new Date(date.getTime()));
        previousDateValid = !date.after(new Date());
    }

    /**
     * Returns the time taken just before the change.
     */
    public Date getDate()
    {
        return new Date(((Date)getSource()).getTime());
    }

    /**
     * Tells whether the time before the change can be used to measure the change: it is not later
     * than the clock after the change. A clock set back past it gives false.
     */
    public boolean isPreviousDateValid()
    {
        return previousDateValid;
    }
}
