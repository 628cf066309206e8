/*
 * Exposes appliance network and failover state as read-only JMX attributes. Each network getter
 * looks up the NetworkInterfacePolicy singleton on every call, so a reader sees the configuration
 * current at that moment. The failover getters read the FailoverManager singleton and its policy,
 * reducing peer connection state to a small integer code and the last replication time to a
 * formatted string. The object holds no state, so any new instance behaves exactly like a
 * registered one.
 */
package com.ralreza.server.jmx;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.failover.FailoverManager;
import com.ralreza.server.failover.FailoverPolicy;
import com.ralreza.server.failover.sockets.ReplicationSync;
import com.ralreza.server.listener.NetworkInterfacePolicy;

import java.text.SimpleDateFormat;

/** Appliance level data class. */
@ManagedOperation
public class ApplianceData implements ApplianceDataMBean {

  /** {@inheritDoc} */
  @Override
  public String getMgmtIpAddr() {
    return NetworkInterfacePolicy.getNetworkInterfacePolicy().getMgmtIpAddress();
  }

  /** {@inheritDoc} */
  @Override
  public String getMgmtIpNetmask() {
    return NetworkInterfacePolicy.getNetworkInterfacePolicy().getMgmtNetMask();
  }

  /** {@inheritDoc} */
  @Override
  public int getMgmtFilter() {
    // The boolean filter flag becomes a code: true gives 1 and false gives 2.
    return (NetworkInterfacePolicy.getNetworkInterfacePolicy().getMgmtDevFilter() ? 1 : 2);
  }

  /** {@inheritDoc} */
  @Override
  public String getWanIpAddr() {
    return NetworkInterfacePolicy.getNetworkInterfacePolicy().getDeviceIpWan();
  }

  /** {@inheritDoc} */
  @Override
  public String getWanIpNetmask() {
    return NetworkInterfacePolicy.getNetworkInterfacePolicy().getDeviceNetMaskWan();
  }

  /** {@inheritDoc} */
  @Override
  public String getLanIpAddr() {
    return NetworkInterfacePolicy.getNetworkInterfacePolicy().getDeviceIpLan();
  }

  /** {@inheritDoc} */
  @Override
  public String getLanIpNetmask() {
    return NetworkInterfacePolicy.getNetworkInterfacePolicy().getDeviceNetMaskLan();
  }

  /** {@inheritDoc} */
  @Override
  public String getInlineRoute() {
    // Fixed text; no inline route is read from any policy.
    return "N/A";
  }

  /** {@inheritDoc} */
  @Override
  public String getDefaultGateway() {
    return NetworkInterfacePolicy.getNetworkInterfacePolicy().getDefaultGateway();
  }

  /** {@inheritDoc} */
  @Override
  public int getDefaultGatewayInterface() {
    return NetworkInterfacePolicy.getNetworkInterfacePolicy().getDefaultGatewayInterface();
  }

  /** {@inheritDoc} */
  @Override
  public String getPrimaryDNS() {
    return NetworkInterfacePolicy.getNetworkInterfacePolicy().getPrimaryDNS();
  }

  /** {@inheritDoc} */
  @Override
  public String getSecondaryDNS() {
    return NetworkInterfacePolicy.getNetworkInterfacePolicy().getSecondaryDNS();
  }

  /** {@inheritDoc} */
  @Override
  public int getTopologyMode() {
    return NetworkInterfacePolicy.getNetworkInterfacePolicy().getTopologyMode();
  }

  /** {@inheritDoc} */
  @Override
  public String getWanPhyMode() {
    return NetworkInterfacePolicy.getNetworkInterfacePolicy().getWanPhyPolicy().toString();
  }

  /** {@inheritDoc} */
  @Override
  public String getLanPhyMode() {
    return NetworkInterfacePolicy.getNetworkInterfacePolicy().getLanPhyPolicy().toString();
  }

  /** {@inheritDoc} */
  @Override
  public String getMgtPhyMode() {
    return NetworkInterfacePolicy.getNetworkInterfacePolicy().getMgtPhyPolicy().toString();
  }

  /** {@inheritDoc} */
  @Override
  public int getFailoverCommStatus() {
    // Three-way code: 2 when there is no failover policy or its mode is 10, 0 when the peer is
    // connected, and 1 otherwise. The policy check comes first, so a connected peer still yields 2
    // while the mode is 10.
    int result = 0;
    FailoverManager failoverManager = FailoverManager.getInstance();
    FailoverPolicy failoverPolicy = failoverManager.getFailoverPolicy();
    if (failoverPolicy == null || failoverPolicy.getMode() == 10) {
      result = 2;
    } else if (failoverManager.isPeerConnected()) {
      result = 0;
    } else {
      result = 1;
    }
    return result;
  }

  /** {@inheritDoc} */
  @Override
  public String getFailoverSynced() {
    String result = "N/A";
    FailoverManager failoverManager = FailoverManager.getInstance();
    FailoverPolicy failoverPolicy = failoverManager.getFailoverPolicy();
    ReplicationSync replicationSync = failoverManager.getSynchronizer();
    // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
    // pattern gives weekday, day, month, year, 12-hour time with an AM/PM marker, and time zone.
    SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy hh:mm:ss a z");
    // Same gate as the communication status: with no policy or mode 10 the result stays "N/A" and
    // the synchronizer is never asked for a time.
    if (failoverPolicy != null && failoverPolicy.getMode() != 10) {
      result = formatter.format(replicationSync.getLastSyncTime());
    }
    return result;
  }
}
