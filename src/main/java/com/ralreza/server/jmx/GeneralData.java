/*
 * Publishes general server facts over JMX: model, license, versions, dates, memory, CPU load,
 * admin URL and instance id. Each getter pulls its value from a singleton or static utility at
 * call time and keeps no state. Values that depend on the host type are gated by
 * SystemUtil.isAppliance and fall back to "N/A" or 0 elsewhere. Values taken from Statistics fall
 * back the same way when no Statistics instance exists.
 */
package com.ralreza.server.jmx;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.license.License;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.Statistics;
import com.ralreza.server.SystemManager;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.system.ApplianceDetector;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.CUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.Version;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;

/** General server data class. */
@ManagedOperation
public class GeneralData implements GeneralDataMBean {

  /** {@inheritDoc} */
  @Override
  public String getModelName() {
    return ApplianceDetector.getApplianceModel().getName();
  }

  /** {@inheritDoc} */
  @Override
  public String getSerialNumber() {
    // Serial number and licensee both come from the license the license manager holds at the
    // moment of the read.
    return LicenseManagerFactory.getLicenseManagerInstance().getLicense().getSerialNumber();
  }

  /** {@inheritDoc} */
  @Override
  public String getLicensee() {
    return LicenseManagerFactory.getLicenseManagerInstance().getLicense().getLicensee();
  }

  /** {@inheritDoc} */
  @Override
  public String getLicenseExpiration() {
    License license = LicenseManagerFactory.getLicenseManagerInstance().getLicense();
    // The pattern gives an abbreviated month, an unpadded day and a four-digit year. A formatter
    // is created per call because SimpleDateFormat is not thread-safe.
    SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy");
    return formatter.format(license.getExpirationDate());
  }

  /** {@inheritDoc} */
  @Override
  public String getFirmwareVersion() {
    // Firmware text is read only on an appliance; other hosts report "N/A".
    return SystemUtil.isAppliance() ? Version.SYSTEM_VERSION.getFirmware() : "N/A";
  }

  /** {@inheritDoc} */
  @Override
  public String getProductVersion() {
    return Version.SYSTEM_VERSION.getVersion();
  }

  /** {@inheritDoc} */
  @Override
  public String getCurrentDate() {
    Statistics stats = Statistics.getInstance();
    return stats != null ? stats.getDateTimeFormatted() : "N/A";
  }

  /** {@inheritDoc} */
  @Override
  public String getStartDate() {
    Statistics stats = Statistics.getInstance();
    return stats != null ? stats.getStartDateTimeFormatted() : "N/A";
  }

  /** {@inheritDoc} */
  @Override
  public String getUpTime() {
    Statistics stats = Statistics.getInstance();
    return stats != null ? stats.getUpTimeFormatted() : "N/A";
  }

  /** {@inheritDoc} */
  @Override
  public int getSystemMemoryTotal() {
    // System RAM figures come from CUtils as longs and are narrowed to int; on a non-appliance
    // host all three memory getters report 0.
    return SystemUtil.isAppliance() ? (int) CUtils.getTotalRam() : 0;
  }

  /** {@inheritDoc} */
  @Override
  public int getSystemMemoryFree() {
    return SystemUtil.isAppliance() ? (int) CUtils.getFreeRam() : 0;
  }

  /** {@inheritDoc} */
  @Override
  public int getSystemMemoryUsed() {
    // Used memory is derived as total minus free from two separate CUtils reads.
    return SystemUtil.isAppliance() ? (int) (CUtils.getTotalRam() - CUtils.getFreeRam()) : 0;
  }

  /** {@inheritDoc} */
  @Override
  public int getAppMemoryTotal() {
    Statistics stats = Statistics.getInstance();
    // JVM memory is converted from bytes to kilobytes before being narrowed to int; with no
    // Statistics instance the result is 0.
    return stats != null ? (int) BinaryDataUnit.BYTES.toKilobytes(stats.getTotalVmMemory()) : 0;
  }

  /** {@inheritDoc} */
  @Override
  public int getAppMemoryFree() {
    Statistics stats = Statistics.getInstance();
    return stats != null ? (int) BinaryDataUnit.BYTES.toKilobytes(stats.getFreeVmMemory()) : 0;
  }

  /** {@inheritDoc} */
  @Override
  public int getAppMemoryUsed() {
    Statistics stats = Statistics.getInstance();
    return stats != null ? (int) BinaryDataUnit.BYTES.toKilobytes(stats.getUsedVmMemory()) : 0;
  }

  /** {@inheritDoc} */
  @Override
  public String getCpuUtilization() {
    return SystemUtil.getCpuLoadText();
  }

  /** {@inheritDoc} */
  @Override
  public String getWebAdminUrl() {
    NetworkInterfacePolicy netPolicy = NetworkInterfacePolicy.getNetworkInterfacePolicy();
    int port = SystemManager.getInstance().getSystemPolicy().getWebAdminPort();
    String address = null;
    if (SystemUtil.isAppliance()) {
      address = netPolicy.getMgmtIpAddress();
    } else {
      try {
        address = InetAddress.getLocalHost().getHostAddress();
      } catch (UnknownHostException uhe) {
        address = null;
      }
    }
    return "https://" + address + ":" + Integer.toString(port);
  }

  /** {@inheritDoc} */
  @Override
  public String getInstanceId() {
    // The instance id reuses the web admin address supplied by SystemManager, not the URL built
    // above.
    return SystemManager.getWebAdminAddress();
  }

  public String getIdpViolations() {
    return IdpManager.getInstance().getViolationLog();
  }
}
