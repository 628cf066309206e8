/*
 * Callback interface whose one method receives each HeartbeatEvent from the peer appliance.
 */
package com.ralreza.server.failover;

/**
 * Told when a heartbeat has come from the peer appliance.
 */
public interface HeartbeatListener
{
    void onHeartbeat(HeartbeatEvent event);
}
