/*
 * Records the time a peer heartbeat arrived, fixed when the event is created.
 */
package com.ralreza.server.failover;

import java.util.Date;

/**
 * Sent to the {@link HeartbeatListener}s when a heartbeat (or any sign of life) has come from the
 * peer appliance.
 */
public class HeartbeatEvent
{
    private final Date time = new Date();

    /**
     * @return when the heartbeat arrived.
     */
    public Date getTime()
    {
        // Returns a copy so callers cannot change the stored time.
        return new Date(time.getTime());
    }
}
