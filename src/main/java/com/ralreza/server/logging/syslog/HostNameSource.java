package com.ralreza.server.logging.syslog;

/**
 * Sources of the host name that syslog formatters put in a message header. Each returns null
 * when it has no valid value, so callers can fall through to the next source.
 */
public interface HostNameSource
{
  /** @return the fully qualified host name */
  String canonicalHostName();

  /** @return the primary IP address of the system */
  String primaryIpAddress();

  /** @return the system name, cut to its first label */
  String resolvedHostName();

  /** @return the management address of the system */
  String managementAddress();
}
