/*
 * Publishes the interface count and one table row per network interface, both from
 * NetworkInterface.loadInterfaces. The ifNumber scalar reads the list afresh on each request, and
 * InterfaceTableModel rebuilds every row when AbstractRowTableModel refreshes. Row values follow
 * the column syntaxes in COLUMNS, and counts are cut to 32 bits before they are wrapped.
 */
package com.ralreza.server.snmp;

import java.util.List;

import org.snmp4j.agent.mo.MOTableSubIndex;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

/**
 * The MIB-II interfaces group (1.3.6.1.2.1.2): the number of network interfaces and the
 * interface table, read from the system's interface list.
 */
public class FirstApplianceMib extends AbstractMibGroup
{
   public static final OID INTERFACES_GROUP = new OID("1.3.6.1.2.1.2");
   private static final OID IF_NUMBER = new OID("1.3.6.1.2.1.2.1");
   private static final OID IF_ENTRY = new OID("1.3.6.1.2.1.2.2.1");
   private static final OID ZERO_DOT_ZERO = new OID("0.0");

   /**
    * Syntaxes of columns 1 to 22 in order; the values array built in loadRows must have the same
    * length and order, one entry per column.
    */
   private static final int[] COLUMNS = {
      SMIConstants.SYNTAX_INTEGER, SMIConstants.SYNTAX_OCTET_STRING, SMIConstants.SYNTAX_INTEGER,
      SMIConstants.SYNTAX_INTEGER, SMIConstants.SYNTAX_GAUGE32, SMIConstants.SYNTAX_OCTET_STRING,
      SMIConstants.SYNTAX_INTEGER, SMIConstants.SYNTAX_INTEGER, SMIConstants.SYNTAX_TIMETICKS,
      SMIConstants.SYNTAX_COUNTER32, SMIConstants.SYNTAX_COUNTER32, SMIConstants.SYNTAX_COUNTER32,
      SMIConstants.SYNTAX_COUNTER32, SMIConstants.SYNTAX_COUNTER32, SMIConstants.SYNTAX_COUNTER32,
      SMIConstants.SYNTAX_COUNTER32, SMIConstants.SYNTAX_COUNTER32, SMIConstants.SYNTAX_COUNTER32,
      SMIConstants.SYNTAX_COUNTER32, SMIConstants.SYNTAX_COUNTER32, SMIConstants.SYNTAX_GAUGE32,
      SMIConstants.SYNTAX_OBJECT_IDENTIFIER
   };

   public FirstApplianceMib()
   {
      addScalar(IF_NUMBER, () -> new Integer32(NetworkInterface.loadInterfaces().size()));
      // The row index is a single integer sub-identifier, the interface index.
      addTable(IF_ENTRY, new MOTableSubIndex[] { FACTORY.createSubIndex(null, SMIConstants.SYNTAX_INTEGER, 1, 1) },
         COLUMNS, new InterfaceTableModel());
   }

   /**
    * @return the bytes of a hardware address such as "00:0c:29:aa:bb:cc"
    */
   static OctetString physicalAddress(String hardwareAddress)
   {
      if (hardwareAddress == null || hardwareAddress.isEmpty())
      {
         return new OctetString();
      }
      // Dashes are turned into colons first, so "00-0c-29-aa-bb-cc" and "00:0c:29:aa:bb:cc" give
      // the same six bytes.
      return OctetString.fromHexString(hardwareAddress.replace('-', ':'), ':');
   }

   private static long counter(long value)
   {
      // Keeps the low 32 bits, so a 64-bit count wraps the way a Counter32 or Gauge32 does:
      // 4294967301 becomes 5.
      return value & 0xFFFFFFFFL;
   }

   private static class InterfaceTableModel extends AbstractRowTableModel
   {
      @Override
      public void loadRows()
      {
         clear();
         List<NetworkInterface> interfaces = NetworkInterface.loadInterfaces();
         for (NetworkInterface iface : interfaces)
         {
            NetworkInterface.IfType type = iface.getType();
            // UNSPEC is reported as 1 wherever it sits in the enum; any other type is its ordinal
            // plus one, so reordering NetworkInterface.IfType changes the numbers reported.
            int ifType = type == NetworkInterface.IfType.UNSPEC ? 1 : type.ordinal() + 1;
            int status = iface.getStatus().ordinal() + 1;
            // Columns 9, 12, 15 and 18 are always zero and column 22 is always 0.0; all other
            // columns come from the interface.
            Variable[] values = {
               new Integer32(iface.getIndex()),
               new OctetString(iface.getName()),
               new Integer32(ifType),
               new Integer32(iface.getMtu()),
               new Gauge32(counter(iface.getSpeed())),
               physicalAddress(iface.getHardwareAddress()),
               new Integer32(status),
               new Integer32(iface.getCurrentStatus().ordinal() + 1),
               new TimeTicks(0),
               new Counter32(counter(iface.getInBytes())),
               new Counter32(counter(iface.getInPackets())),
               new Counter32(0),
               new Counter32(counter(iface.getInDrops())),
               new Counter32(counter(iface.getInErrors())),
               new Counter32(0),
               new Counter32(counter(iface.getOutBytes())),
               new Counter32(counter(iface.getOutPackets())),
               new Counter32(0),
               new Counter32(counter(iface.getOutDrops())),
               new Counter32(counter(iface.getOutErrors())),
               new Gauge32(counter(iface.getOutQueueLen())),
               ZERO_DOT_ZERO
            };
            // Example: interface index 3 gives row 3, whose cells are at
            // 1.3.6.1.2.1.2.2.1.<column>.3.
            addRow(row(new OID(new int[] { iface.getIndex() }), values));
         }
      }
   }
}
