package com.ralreza.server.failover.sockets;

import java.io.IOException;

/**
 * Brings up and takes down the link between the two appliances of a failover pair.
 */
public interface FailoverConfigurator
{
    /**
     * Sets the addresses of the link ends and which of them this appliance takes.
     *
     * @param primaryAddress
     *            the address of the master end.
     * @param secondaryAddress
     *            the address of the standby end.
     * @param usePrimary
     *            true if this appliance is the master end.
     * @throws IOException
     *             if the settings cannot be applied.
     */
    void configure(String primaryAddress, String secondaryAddress, boolean usePrimary) throws IOException;

    /**
     * Brings the link up.
     *
     * @return true if the link is up afterwards.
     */
    boolean activate();

    /**
     * Takes the link down.
     *
     * @return true if the link is down afterwards.
     */
    boolean deactivate();

    /**
     * @return true if the link is up.
     */
    boolean isActive();
}
