// Stand-in for the Paymentech Spectrum proxy SDK (not served): no payment host is reached, nothing is authorised.
package com.paymentech.sdk.proxy;

import com.paymentech.sdk.comm.CommException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The proxy's shared settings: the connections to the payment hosts.
 */
public final class ProxyConfig {

    private static final List<ConnectionInfo> CLIENT_SIDE_DEFS = new CopyOnWriteArrayList<ConnectionInfo>();

    private ProxyConfig() {
    }

    /**
     * @return the shared, changeable list of connections to the payment hosts
     */
    public static List<ConnectionInfo> getClientSideDefs() {
        return CLIENT_SIDE_DEFS;
    }

    /**
     * Sets the connection header of each connection from its host and port.
     *
     * @throws CommException when a connection has no host or no valid port
     */
    public static void populateConnectionHeaderParams(final List<ConnectionInfo> connections) throws CommException {
        for (final ConnectionInfo connection : connections) {
            if (connection.getHost() == null || connection.getHost().trim().isEmpty()) {
                throw new CommException("Payment host connection without a host name");
            }
            if (connection.getPort() < 1 || connection.getPort() > 65535) {
                throw new CommException("Payment host " + connection.getHost() + " has no valid port: " + connection.getPort());
            }
            connection.setHeaderParams("host=" + connection.getHost() + ";port=" + connection.getPort());
        }
    }
}
