/*
 * Reports whole-host CPU use in percent through the platform's operating-system management bean.
 */
package com.ralreza.util;

import java.lang.management.ManagementFactory;

import com.sun.management.OperatingSystemMXBean;

/**
 * Reads the CPU load of a Windows host.
 */
final class WindowsLoadReader
{
  private WindowsLoadReader()
  {
  }

  /**
   * @return The recent CPU use of the whole host, in percent (0 to 100); 0 when not known yet.
   */
  static double readLoad()
  {
    final double load = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getCpuLoad();
    // getCpuLoad gives a fraction, so 0.25 becomes 25; a negative value means no reading yet and
    // maps to 0.
    return load < 0 ? 0. : load * 100.;
  }
}
