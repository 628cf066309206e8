/*
 * Supplies the local host's name and addresses for syslog headers; each method reads one candidate
 * from a system utility and returns null when the value fails its validator.
 */
package com.ralreza.server.logging.syslog;

import com.ralreza.util.AddressValidator;
import com.ralreza.util.NetworkUtils;
import com.ralreza.util.SystemUtil;

/**
 * Host name provider.
 */
public class HostNameProvider implements HostNameSource
{

  @Override
  public String canonicalHostName()
  {

    String value = SystemUtil.getLocalCanonicalHostName();
    if (!AddressValidator.isHostname(value))
    {
      value = null;
    }
    return value;
  }

  @Override
  public String primaryIpAddress()
  {

    String value = NetworkUtils.getPrimaryIpAddress();
    if (!AddressValidator.isValidHost(value))
    {
      value = null;
    }
    return value;
  }

  @Override
  public String resolvedHostName()
  {

    String value = SystemUtil.resolveSystemName(false);
    // A value that passes as a domain name is reduced to its first label, so callers get a single
    // label rather than the full dotted name.
    if (AddressValidator.isValidDomainName(value))
    {
      // possibly a fully qualified domain
      // eliminate anything up to the first dot
      return AddressValidator.getFirstLabel(value);
    }
    else if (!AddressValidator.isValidLabel(value))
    {
      // If the system name is neither a domain nor a label, the local hostname gets the same two
      // checks, and null follows if it also fails.
      value = NetworkUtils.getLocalHostname();
      if (AddressValidator.isValidDomainName(value))
      {
        return AddressValidator.getFirstLabel(value);
      }
      else if (!AddressValidator.isValidLabel(value))
      {
        value = null;
      }
    }
    // we have a valid resolved hostname
    return value;
  }

  @Override
  public String managementAddress()
  {

    String value = SystemUtil.getMgmtAddress();
    if (!AddressValidator.isValidHost(value))
    {
      value = null;
    }
    return value;
  }

}
