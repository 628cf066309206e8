/*
 * Declares the appliance attributes a JMX client can read. Under the standard MBean naming rule
 * each getter becomes a read-only attribute named after it without "get", e.g. getMgmtIpAddr gives
 * MgmtIpAddr.
 */
package com.ralreza.server.jmx;

/**
 * The network and failover data of an appliance published over JMX.
 */
public interface ApplianceDataMBean
{
    String getMgmtIpAddr();

    String getMgmtIpNetmask();

    int getMgmtFilter();

    String getWanIpAddr();

    String getWanIpNetmask();

    String getLanIpAddr();

    String getLanIpNetmask();

    String getInlineRoute();

    String getDefaultGateway();

    int getDefaultGatewayInterface();

    String getPrimaryDNS();

    String getSecondaryDNS();

    int getTopologyMode();

    String getWanPhyMode();

    String getLanPhyMode();

    String getMgtPhyMode();

    int getFailoverCommStatus();

    String getFailoverSynced();
}
