package com.ralreza.server.logging.syslog;

import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * A Utility class to create priority out of facilities and severities.
 */
public final class SyslogUtil
{

  /**
   *  Maximum value allowed by syslog protocol
   */
  public static final int MAX_PRIORITY = 191;

  /**
   * Minimum value allowed by syslog protocol
   */
  public static final int MIN_PRIORITY = 0;

  /**
   * Severity mask to AND with the priority to get the severity
   */
  public static final int SEVERITY_MASK = 7;

  /**
   * FACILITY mask to AND with the priority to get the facility
   */
  public static final int FACILITY_MASK = 1016;

  /**
   * Default Syslog port
   */
  public static final int DEFAULT_PORT = 514;

  /**
   * Syslog severity for each logging level
   */
  public static final Map<Level, Integer> LEVEL_PRIORITIES;

  /**
   * Selectable syslog facilities
   */
  public static final SyslogFacility[] FACILITIES =
  { SyslogFacility.USER, SyslogFacility.DAEMON, SyslogFacility.LOCAL_LEVEL0, SyslogFacility.LOCAL_LEVEL1,
    SyslogFacility.LOCAL_LEVEL2, SyslogFacility.LOCAL_LEVEL3, SyslogFacility.LOCAL_LEVEL4, SyslogFacility.LOCAL_LEVEL5,
    SyslogFacility.LOCAL_LEVEL6, SyslogFacility.LOCAL_LEVEL7 };

  static
  {
    Map<Level, Integer> _lp = new HashMap<Level, Integer>();
    _lp.put(Level.SEVERE, SyslogPriority.PRIORITY_ERROR.getPriority());
    _lp.put(Level.WARNING, SyslogPriority.PRIORITY_WARNING.getPriority());
    _lp.put(Level.INFO, SyslogPriority.PRIORITY_INFO.getPriority());
    _lp.put(Level.CONFIG, SyslogPriority.PRIORITY_DEBUG.getPriority());
    _lp.put(Level.FINE, SyslogPriority.PRIORITY_DEBUG.getPriority());
    _lp.put(Level.FINER, SyslogPriority.PRIORITY_DEBUG.getPriority());
    _lp.put(Level.FINEST, SyslogPriority.PRIORITY_DEBUG.getPriority());

    // Read-only after class initialization. CONFIG through FINEST all map to debug; levels not
    // listed, such as ALL or OFF, map to null.
    LEVEL_PRIORITIES = Collections.unmodifiableMap(_lp);
  }

  private SyslogUtil()
  {
  }

  /**
   * Used to generate a priority from a valid facility and severity according to <br>
   * priority=facility*8+severity
   *
   * @param facility
   * @param severity
   *
   * @return the priority
   *
   * @throws IllegalArgumentException if the priority exceeds the bounds
   */
  public static int createPriority(final int facility, final int severity) throws IllegalArgumentException
  {

    // The OR equals facility*8+severity only while severity is 0–7. Example: USER (1) with
    // severity 3 gives 11. Only the combined range is checked.
    final int priority = (facility << 3) | severity;
    // Facilities above 23 are rejected, since 24*8 = 192 exceeds 191.
    if ((priority < MIN_PRIORITY) || (priority > MAX_PRIORITY))
    {
      throw new IllegalArgumentException();
    }

    return priority;
  }

  /**
   * get the facility code <br>
   * facilityCode = PRIORITY_VALUE and {@value #FACILITY_MASK} >> 3
   *
   * @param priority
   *
   * @return a facility code
   */
  public static int getFacilityCode(final int priority)
  {
    // The mask keeps bits 3–9. Example: 191 & 1016 = 184, and 184 >> 3 = 23.
    return ((priority & FACILITY_MASK) >> 3);
  }

  /**
   * get The severity 0-7 code <br>
   * severity = PRIORITY_VALUE and {@value #SEVERITY_MASK}
   *
   * @param priority
   *
   * @return The severity value 0-7
   */
  public static int getSeverity(final int priority)
  {

    // Example: 191 & 7 = 7.
    return (priority & SEVERITY_MASK);
  }

  /**
   * Returns a string value for a SyslogFacility.
   *
   * @param facility
   *
   * @return the localized facility label
   */
  public static String getFacilityLabel(SyslogFacility facility)
  {
    // The key is built from the enum constant name, so renaming a constant needs a matching
    // resource key.
    return ResourceBundleWrapper.LOGGING.getString("SYSLOG_FACILITY_" + facility.name());

  }
}
