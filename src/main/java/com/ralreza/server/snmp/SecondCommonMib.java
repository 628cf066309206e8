/*
 * Registers every IcmpStats field as a scalar under the icmp group; each read fetches the current
 * ICMP counters from SnmpStats and gives 0 when none are loaded.
 */
package com.ralreza.server.snmp;

import org.snmp4j.smi.OID;

/**
 * The MIB-II icmp group (1.3.6.1.2.1.5): the ICMP counters of the kernel.
 */
public class SecondCommonMib extends AbstractMibGroup
{
   public static final OID ICMP_GROUP = new OID("1.3.6.1.2.1.5");

   public SecondCommonMib()
   {
      addCounters(ICMP_GROUP, IcmpStats.Field.values(), field -> {
         IcmpStats icmp = SnmpStats.getSnmpStats().getIcmp();
         return icmp == null ? 0 : icmp.get((IcmpStats.Field) field);
      });
   }
}
