/*
 * Serves the MIB-II ipNetToMediaTable from the kernel's ARP entries. The constructor registers a
 * table indexed by interface index and four-byte IP address. ArpTableModel.loadRows clears it and
 * adds one row per entry of Arp.loadArpTable.
 */
package com.ralreza.server.snmp;

import org.snmp4j.agent.mo.MOTableSubIndex;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

/**
 * The MIB-II address translation table (ipNetToMediaTable, 1.3.6.1.2.1.4.22), read from the
 * kernel's ARP table.
 */
public class ThirdApplianceMib extends AbstractMibGroup
{
   private static final OID IP_NET_TO_MEDIA_ENTRY = new OID("1.3.6.1.2.1.4.22.1");
   /**
    * ipNetToMediaType: invalid(2), dynamic(3), static(4).
    */
   private static final int TYPE_INVALID = 2;
   private static final int TYPE_DYNAMIC = 3;
   private static final int TYPE_STATIC = 4;

   private static final int[] COLUMNS = {
      SMIConstants.SYNTAX_INTEGER, SMIConstants.SYNTAX_OCTET_STRING, SMIConstants.SYNTAX_IPADDRESS,
      SMIConstants.SYNTAX_INTEGER
   };

   public ThirdApplianceMib()
   {
      addTable(IP_NET_TO_MEDIA_ENTRY, new MOTableSubIndex[] {
         FACTORY.createSubIndex(null, SMIConstants.SYNTAX_INTEGER, 1, 1),
         FACTORY.createSubIndex(null, SMIConstants.SYNTAX_IPADDRESS, 4, 4) }, COLUMNS, new ArpTableModel());
   }

   private static class ArpTableModel extends AbstractRowTableModel
   {
      @Override
      public void loadRows()
      {
         clear();
         for (Arp arp : Arp.loadArpTable())
         {
            // A permanent entry is static(4) even when incomplete; otherwise a complete entry is
            // dynamic(3) and any other is invalid(2).
            int type = arp.isPermanent() ? TYPE_STATIC : arp.isComplete() ? TYPE_DYNAMIC : TYPE_INVALID;
            Variable[] values = {
               new Integer32(arp.getIfaceIndex()),
               FirstApplianceMib.physicalAddress(arp.getHwAddress()),
               new IpAddress(arp.getIpAddress()),
               new Integer32(type)
            };
            addRow(row(new OID(arp.getIfaceIndex() + "." + arp.getIpAddress()), values));
         }
      }
   }
}
