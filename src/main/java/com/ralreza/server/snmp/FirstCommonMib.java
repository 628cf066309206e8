/*
 * Exposes each IpStats.Field as a scalar under the ip group, read from SnmpStats on every request.
 */
package com.ralreza.server.snmp;

import org.snmp4j.smi.OID;

/**
 * The MIB-II ip group (1.3.6.1.2.1.4): the IP counters of the kernel.
 */
public class FirstCommonMib extends AbstractMibGroup
{
   public static final OID IP_GROUP = new OID("1.3.6.1.2.1.4");

   public FirstCommonMib()
   {
      addCounters(IP_GROUP, IpStats.Field.values(), field -> {
         IpStats ip = SnmpStats.getSnmpStats().getIp();
         // Missing IP statistics read as 0.
         return ip == null ? 0 : ip.get((IpStats.Field) field);
      });
   }
}
