/*
 * Brings the appliance's failover network adapter up or down and reports whether it is up, using
 * the addresses stored by configure. configure must run before activate, because activate assigns
 * either the primary or the secondary address depending on the stored flag. Each operation first
 * checks whether the host is an appliance; if it is not, no adapter is touched, activate and
 * isActive report true and deactivate reports false. I/O failures are logged and turned into a
 * false result instead of an exception.
 */
package com.ralreza.server.failover.sockets;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.network.InterfaceConfigurator;
import com.ralreza.system.ApplianceDetector;
import com.ralreza.util.SystemUtil;

import java.io.IOException;

public class ApplianceFailoverNetwork
  implements FailoverConfigurator
{
  protected static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();
  private String primaryAddress;
  private String secondaryAddress;
  private boolean usePrimary;

  @Override
  public final boolean activate()
  {
    if (SystemUtil.isAppliance())
    {
      // The adapter name comes from the detected appliance model, so the same code serves every
      // model.
      String failoverAdapter = ApplianceDetector.getApplianceModel().getFailover();
      try
      {
	InterfaceConfigurator.setDeviceState(failoverAdapter, "up");
	// The flag stored by configure picks which address is assigned, always with the same fixed
	// netmask.
	InterfaceConfigurator.configureDevice(failoverAdapter, usePrimary ? primaryAddress : secondaryAddress, "255.255.255.0");
      }
      catch (IOException e)
      {
	log.warning("FV_PROTOCOL_ERROR", e);
	return false;
      }
    }

    // Success is confirmed by reading the adapter state back, not assumed from the calls above
    // returning normally.
    return isActive();
  }

  @Override
  public final boolean deactivate()
  {
    if (SystemUtil.isAppliance())
    {
      String failoverAdapter = ApplianceDetector.getApplianceModel().getFailover();

      try
      {
        // The address is cleared while the device is still up, and only then is the device taken
        // down.
        InterfaceConfigurator.clearAddress(failoverAdapter);
        InterfaceConfigurator.setDeviceState(failoverAdapter, "down");
      }
      catch (IOException e)
      {
        log.warning("FV_PROTOCOL_ERROR", e);
        return false;
      }
    }

    return !isActive();
  }

  @Override
  public final void configure(String primaryAddress, String secondaryAddress, boolean usePrimary)
    throws IOException
  {
    this.primaryAddress = primaryAddress;
    this.secondaryAddress = secondaryAddress;
    this.usePrimary = usePrimary;
  }

  @Override
  public final boolean isActive()
  {
    if (SystemUtil.isAppliance())
    {
      try
      {
        // Only the exact state string "up" counts as active; any other value, including null,
        // gives false.
        return "up".equals(InterfaceConfigurator.getDeviceState(ApplianceDetector.getApplianceModel().getFailover()));
      }
      catch (IOException e)
      {
        log.warning("FV_PROTOCOL_ERROR", e);
        return false;
      }
    }

    // Off an appliance there is no adapter to manage, so the network is treated as always active.
    return true;
  }
}
