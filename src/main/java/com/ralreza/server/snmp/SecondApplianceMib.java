/*
 * Serves the MIB-II ipRouteTable from the kernel routes. The constructor registers one table under
 * ipRouteEntry, indexed by a four-byte destination address. RouteTableModel.loadRows rebuilds its
 * rows from Route.loadRoutes each time it runs, one row per up route.
 */
package com.ralreza.server.snmp;

import org.snmp4j.agent.mo.MOTableSubIndex;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

/**
 * The MIB-II IP routing table (ipRouteTable, 1.3.6.1.2.1.4.21), read from the kernel's routes.
 */
public class SecondApplianceMib extends AbstractMibGroup
{
   private static final OID IP_ROUTE_ENTRY = new OID("1.3.6.1.2.1.4.21.1");
   private static final String ANY_ADDRESS = "0.0.0.0";
   /**
    * ipRouteType: direct(3) for a route without a gateway, indirect(4) otherwise.
    */
   private static final int ROUTE_DIRECT = 3;
   private static final int ROUTE_INDIRECT = 4;
   /**
    * ipRouteProto local(2): the routes are configured on the system.
    */
   private static final int PROTO_LOCAL = 2;

   /**
    * The syntaxes of the 13 columns in ipRouteEntry order are dest, ifIndex, metrics 1 to 4, next
    * hop, type, proto, age, mask, metric 5 and info; each row's values array follows this order
    * and length.
    */
   private static final int[] COLUMNS = {
      SMIConstants.SYNTAX_IPADDRESS, SMIConstants.SYNTAX_INTEGER, SMIConstants.SYNTAX_INTEGER,
      SMIConstants.SYNTAX_INTEGER, SMIConstants.SYNTAX_INTEGER, SMIConstants.SYNTAX_INTEGER,
      SMIConstants.SYNTAX_IPADDRESS, SMIConstants.SYNTAX_INTEGER, SMIConstants.SYNTAX_INTEGER,
      SMIConstants.SYNTAX_INTEGER, SMIConstants.SYNTAX_IPADDRESS, SMIConstants.SYNTAX_INTEGER,
      SMIConstants.SYNTAX_OBJECT_IDENTIFIER
   };

   public SecondApplianceMib()
   {
      addTable(IP_ROUTE_ENTRY, new MOTableSubIndex[] { FACTORY.createSubIndex(null, SMIConstants.SYNTAX_IPADDRESS, 4, 4) },
         COLUMNS, new RouteTableModel());
   }

   private static class RouteTableModel extends AbstractRowTableModel
   {
      @Override
      public void loadRows()
      {
         // Clearing first drops routes that have left the kernel table since the last load.
         clear();
         for (Route route : Route.loadRoutes())
         {
            String gateway = route.getGateway();
            boolean direct = gateway == null || ANY_ADDRESS.equals(gateway);
            // Metrics 2 to 5 are -1, the MIB-II value for an unused metric; age is always 0 and
            // info is 0.0.
            Variable[] values = {
               new IpAddress(route.getDestination()),
               new Integer32(route.getIfaceIndex()),
               new Integer32(route.getMetric()),
               new Integer32(-1),
               new Integer32(-1),
               new Integer32(-1),
               new IpAddress(direct ? ANY_ADDRESS : gateway),
               new Integer32(direct ? ROUTE_DIRECT : ROUTE_INDIRECT),
               new Integer32(PROTO_LOCAL),
               new Integer32(0),
               new IpAddress(route.getMask()),
               new Integer32(-1),
               new OID("0.0")
            };
            addRow(row(new OID(route.getDestination()), values));
         }
      }
   }
}
