/*
 * Registers the TcpStats fields under the tcp group and the UdpStats fields under the udp group.
 * Each read takes the current counters from SnmpStats, and a protocol with no loaded stats reads
 * as 0.
 */
package com.ralreza.server.snmp;

import org.snmp4j.smi.OID;

/**
 * The scalars of the MIB-II tcp (1.3.6.1.2.1.6) and udp (1.3.6.1.2.1.7) groups: the TCP and UDP
 * counters of the kernel.
 */
public class ThirdCommonMib extends AbstractMibGroup
{
   public static final OID TCP_GROUP = new OID("1.3.6.1.2.1.6");
   public static final OID UDP_GROUP = new OID("1.3.6.1.2.1.7");

   public ThirdCommonMib()
   {
      addCounters(TCP_GROUP, TcpStats.Field.values(), field -> {
         TcpStats tcp = SnmpStats.getSnmpStats().getTcp();
         return tcp == null ? 0 : tcp.get((TcpStats.Field) field);
      });
      addCounters(UDP_GROUP, UdpStats.Field.values(), field -> {
         UdpStats udp = SnmpStats.getSnmpStats().getUdp();
         return udp == null ? 0 : udp.get((UdpStats.Field) field);
      });
   }
}
