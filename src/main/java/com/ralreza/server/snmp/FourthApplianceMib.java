/*
 * Publishes two read-only tables built from the system's connection list: TCP connections indexed
 * by local and remote address and port, and UDP endpoints indexed by local address and port. Each
 * model's loadRows skips entries whose addresses are not IPv4 or whose ports are not digits, then
 * builds the row index as a dotted string that matches the sub-index layout.
 */
package com.ralreza.server.snmp;

import com.ralreza.util.AddressValidator;

import org.snmp4j.agent.mo.MOTableSubIndex;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

/**
 * The MIB-II connection tables: the TCP connections (tcpConnTable, 1.3.6.1.2.1.6.13) and the UDP
 * listeners (udpTable, 1.3.6.1.2.1.7.5) of the system. The tables hold IPv4 endpoints only.
 */
public class FourthApplianceMib extends AbstractMibGroup
{
   private static final OID TCP_CONN_ENTRY = new OID("1.3.6.1.2.1.6.13.1");
   private static final OID UDP_ENTRY = new OID("1.3.6.1.2.1.7.5.1");

   public FourthApplianceMib()
   {
      // An address sub-index is exactly 4 sub-identifiers and a port exactly 1; the same objects
      // are reused for the local and remote parts.
      MOTableSubIndex address = FACTORY.createSubIndex(null, SMIConstants.SYNTAX_IPADDRESS, 4, 4);
      MOTableSubIndex port = FACTORY.createSubIndex(null, SMIConstants.SYNTAX_INTEGER, 1, 1);
      addTable(TCP_CONN_ENTRY, new MOTableSubIndex[] { address, port, address, port }, new int[] {
         SMIConstants.SYNTAX_INTEGER, SMIConstants.SYNTAX_IPADDRESS, SMIConstants.SYNTAX_INTEGER,
         SMIConstants.SYNTAX_IPADDRESS, SMIConstants.SYNTAX_INTEGER }, new TcpConnTableModel());
      addTable(UDP_ENTRY, new MOTableSubIndex[] { address, port }, new int[] {
         SMIConstants.SYNTAX_IPADDRESS, SMIConstants.SYNTAX_INTEGER }, new UdpTableModel());
   }

   private static boolean isIpv4Endpoint(String address, String port)
   {
      // The digits check lets Integer.parseInt below read the port; a null or non-numeric port
      // skips the entry.
      return AddressValidator.isIpv4Address(address) && port != null && port.matches("\\d+");
   }

   private static class TcpConnTableModel extends AbstractRowTableModel
   {
      @Override
      public void loadRows()
      {
         clear();
         for (Connection c : Connection.getTcpConnections())
         {
            // Rows without a state are also skipped, since the first column is read from the
            // state.
            if (!isIpv4Endpoint(c.getLocalAddress(), c.getLocalPort())
               || !isIpv4Endpoint(c.getRemoteAddress(), c.getRemotePort()) || c.getState() == null)
            {
               continue;
            }
            Variable[] values = {
               new Integer32(c.getState().getSnmpConnState()),
               new IpAddress(c.getLocalAddress()),
               new Integer32(Integer.parseInt(c.getLocalPort())),
               new IpAddress(c.getRemoteAddress()),
               new Integer32(Integer.parseInt(c.getRemotePort()))
            };
            addRow(row(new OID(c.getLocalAddress() + "." + c.getLocalPort() + "." + c.getRemoteAddress() + "."
               + c.getRemotePort()), values));
         }
      }
   }

   private static class UdpTableModel extends AbstractRowTableModel
   {
      @Override
      public void loadRows()
      {
         clear();
         for (Connection c : Connection.getUdpConnections())
         {
            if (!isIpv4Endpoint(c.getLocalAddress(), c.getLocalPort()))
            {
               continue;
            }
            Variable[] values = {
               new IpAddress(c.getLocalAddress()),
               new Integer32(Integer.parseInt(c.getLocalPort()))
            };
            addRow(row(new OID(c.getLocalAddress() + "." + c.getLocalPort()), values));
         }
      }
   }
}
