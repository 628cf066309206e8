package com.ralreza.server.events;

import java.util.Date;
import java.util.EventObject;

/**
 * Sent when the system time has been changed; the source is the new time.
 */
public class TimeChangeEvent extends EventObject
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public TimeChangeEvent(Date date)
    {
        super(new Date(date.getTime()));
    }

    /**
     * Returns the time the clock was set to.
     */
    public Date getDate()
    {
        return new Date(((Date)getSource()).getTime());
    }
}
