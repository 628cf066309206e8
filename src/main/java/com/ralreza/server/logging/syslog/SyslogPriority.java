/*
 * Each constant carries its numeric syslog severity, which getPriority returns. A lower number is
 * more severe, so error is 3 and debug is 7.
 */
package com.ralreza.server.logging.syslog;

/**
 * Syslog severities (RFC 5424, section 6.2.1) that log levels are sent with.
 */
public enum SyslogPriority
{
  PRIORITY_ERROR(3),
  PRIORITY_WARNING(4),
  PRIORITY_INFO(6),
  PRIORITY_DEBUG(7);

  private final int priority;

  SyslogPriority(int priority)
  {
    this.priority = priority;
  }

  public int getPriority()
  {
    return priority;
  }
}
