/*
 * Publishes per-node monitoring statistics over SNMP as one read-only scalar and one read-only
 * table under the enterprise arc, at enterpriseArc.4.1.0 and enterpriseArc.4.2.1. Both query
 * MonitoringManager.getStats() themselves: the scalar on every getValue, summing the node stats of
 * all ports, and the table model whenever loadRows runs, rebuilding one row per node stat,
 * numbered from 1 in project-name order. registerMOs and unregisterMOs add and remove both objects
 * for a context. Row values are laid out by the VALUE_ positions, each the matching COL_ id minus
 * one, and PortStatsRow reads them back by those positions.
 */
package com.ralreza.server.snmp;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.monitoring.AbstractNodeStats;
import com.ralreza.server.monitoring.FSOperationMonitor;
import com.ralreza.server.monitoring.MonitoredPort;
import com.ralreza.server.monitoring.MonitoringException;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.web.WebUtils;

import java.text.DateFormat;
import java.util.Date;

import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOAccess;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.mo.DefaultMOFactory;
import org.snmp4j.agent.mo.DefaultMOMutableRow2PC;
import org.snmp4j.agent.mo.DefaultMOMutableRow2PCFactory;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOColumn;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.agent.mo.MOMutableTableModel;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.agent.mo.MOTable;
import org.snmp4j.agent.mo.MOTableIndex;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.agent.mo.MOTableSubIndex;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class PortStatsGroup implements MOGroup
{
   private static final OID countOid = new OID(SnmpAgent.enterpriseArc, new int[]{4, 1, 0});
   private static final OID tableOid = new OID(SnmpAgent.enterpriseArc, new int[]{4, 2, 1});
   /**
    * Column sub-identifiers used in the table's OIDs, numbered from 1.
    */
   public static final int COL_INDEX = 1;
   public static final int COL_PROJECT_NAME = 2;
   public static final int COL_PORT_NAME = 3;
   public static final int COL_ADDRESS = 4;
   public static final int COL_TOTAL_BYTES = 5;
   public static final int COL_IN_BYTES = 6;
   public static final int COL_OUT_BYTES = 7;
   public static final int COL_TIMESTAMP = 8;
   /**
    * Positions in the column and value arrays, each one less than the matching COL_ id; the
    * PortStatsRow accessors use the same positions as literals.
    */
   public static final int VALUE_INDEX = 0;
   public static final int VALUE_PROJECT_NAME = 1;
   public static final int VALUE_PORT_NAME = 2;
   public static final int VALUE_ADDRESS = 3;
   public static final int VALUE_TOTAL_BYTES = 4;
   public static final int VALUE_IN_BYTES = 5;
   public static final int VALUE_OUT_BYTES = 6;
   public static final int VALUE_TIMESTAMP = 7;
   /**
    * Declared before subIndexes and index, which call it in their static initializers; static
    * fields initialize in textual order, so it must stay above them.
    */
   private static MOFactory factory = DefaultMOFactory.getInstance();
   private final MOScalar countScalar;
   private MOTable portTable;
   private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

   public PortStatsGroup()
   {
      // buildTable uses the static index declared further down; static initializers run when the
      // class loads, before any constructor, so index is already set here.
      buildTable();
      // The Integer32 passed in is only an initial value; PortCountScalar.getValue computes the
      // count on each read.
      this.countScalar = new PortCountScalar(countOid, MOAccessImpl.ACCESS_READ_ONLY,
        new Integer32());
   }

   @Override
   public void registerMOs(MOServer server, OctetString context) throws DuplicateRegistrationException
   {
      // Both objects share one context; if the table registration throws
      // DuplicateRegistrationException, the scalar stays registered.
      server.register(this.countScalar, context);
      server.register(this.portTable, context);
   }

   @Override
   public void unregisterMOs(MOServer server, OctetString context)
   {
      server.unregister(this.countScalar, context);
      server.unregister(this.portTable, context);
   }

   private void buildTable()
   {
      // Eight columns, one per VALUE_ position; the value arrays built in loadRows follow the same
      // order.
      MOColumn[] columns = new MOColumn[8];
      columns[VALUE_INDEX] = factory.createColumn(COL_INDEX, SMIConstants.SYNTAX_INTEGER,
        MOAccessImpl.ACCESS_READ_ONLY);
      columns[VALUE_PROJECT_NAME] = factory.createColumn(COL_PROJECT_NAME,
        SMIConstants.SYNTAX_OCTET_STRING, MOAccessImpl.ACCESS_READ_ONLY);
      columns[VALUE_PORT_NAME] = factory.createColumn(COL_PORT_NAME,
        SMIConstants.SYNTAX_OCTET_STRING, MOAccessImpl.ACCESS_READ_ONLY);
      columns[VALUE_ADDRESS] = factory.createColumn(COL_ADDRESS,
        SMIConstants.SYNTAX_OCTET_STRING, MOAccessImpl.ACCESS_READ_ONLY);
      columns[VALUE_TOTAL_BYTES] = factory.createColumn(COL_TOTAL_BYTES,
        SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_ONLY);
      columns[VALUE_IN_BYTES] = factory.createColumn(COL_IN_BYTES,
        SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_ONLY);
      columns[VALUE_OUT_BYTES] = factory.createColumn(COL_OUT_BYTES,
        SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_ONLY);
      columns[VALUE_TIMESTAMP] = factory.createColumn(COL_TIMESTAMP,
        SMIConstants.SYNTAX_OCTET_STRING, MOAccessImpl.ACCESS_READ_ONLY);
      // Rows come from PortStatsTableModel.loadRows; the row factory makes any row the table
      // creates itself a PortStatsRow too.
      MOMutableTableModel model = new PortStatsTableModel();
      model.setRowFactory(new PortStatsRowFactory());
      this.portTable = factory.createTable(tableOid, index, columns,
        model);
   }

   /**
    * A single integer sub-index of length exactly one, so each row is addressed by one number, the
    * running count from loadRows.
    */
   private static final MOTableSubIndex[] subIndexes = {
           factory.createSubIndex(null, SMIConstants.SYNTAX_INTEGER, 1, 1)
   };

   /**
    * The index is not implied, and its validator accepts every index OID.
    */
   private static final MOTableIndex index = factory.createIndex(subIndexes, false, oid -> true);

   private static class PortCountScalar extends MOScalar
   {
      public PortCountScalar(OID oid, MOAccess access, Variable variable)
      {
         super(oid, access, variable);
      }

      @Override
      public Variable getValue()
      {
         // Computed afresh on each read, ignoring the stored variable: ports with 2 and 3 node
         // stats give 5. On failure the sum collected so far is returned, which is 0 when getStats
         // itself failed.
         MonitoringManager instance = MonitoringManager.getInstance();
         int count = 0;
         try
         {
            MonitoredPort[] ports = instance.getStats();
            for (MonitoredPort port : ports)
            {
               count += port.getNodeStats().length;
            }
         }
         catch (MonitoringException | UnboundNodeException ex)
         {
            PortStatsGroup.LOG.warning("SNMP_FAILED_PORT_STATS", ex);
         }
         return new Integer32(count);
      }
   }

   private static class PortStatsTableModel extends AbstractRowTableModel
   {
      @Override
      public void loadRows()
      {
         // Clears first so each load holds only current stats; rows added before a failure are
         // kept, and none are added when getStats itself fails.
         clear();
         MonitoringManager instance = MonitoringManager.getInstance();
         try
         {
            MonitoredPort[] ports = instance.getStats();
            int count = 0;
            // Timestamps use the default locale's medium date and time format; a node with no last
            // time gets an empty string.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
            // Ports are ordered by projectName through WebUtils before numbering, so row numbers
            // follow that order and can shift between loads as ports come and go.
            WebUtils.sortByProperty(ports, MonitoredPort.class, "projectName", true);
            for (MonitoredPort port : ports)
            {
               AbstractNodeStats[] stats = port.getNodeStats();
               for (AbstractNodeStats stat : stats)
               {
                  // The in value is the request count and the out value the error count; 40
                  // requests and 2 errors give a total of 42, then 40 and 2 in the next two
                  // columns.
                  int in = stat.getRequests();
                  int out = stat.getErrors();
                  Date date = stat.getLastTime();
                  String time = date == null ? "" : dateFormat.format(date);
                  // Values follow the VALUE_ positions; the address column holds the node name for
                  // an FSOperationMonitor and repeats the vhost name otherwise.
                  Variable[] indicies = {
                          new Integer32(++count),
                          SnmpAgent.toOctetString(port.getProjectName()),
                          SnmpAgent.toOctetString(stat.getVhostName()),
                          SnmpAgent.toOctetString(stat instanceof FSOperationMonitor
                                                  ? ((FSOperationMonitor)stat).getNodeName()
                                                  : stat.getVhostName()),
                          new Counter64(in + out),
                          new Counter64(in),
                          new Counter64(out),
                          SnmpAgent.toOctetString(time)};
                  // The row's index OID is the single arc count, e.g. the third row gets OID 3,
                  // matching the value in its index column.
                  addRow(new PortStatsGroup.PortStatsRow(
                    new OID(Integer.toString(count)), indicies));
               }
            }
         }
         catch (MonitoringException | UnboundNodeException ex)
         {
            PortStatsGroup.LOG.warning("SNMP_FAILED_PORT_STATS", ex);
         }
      }
   }

   private static class PortStatsRowFactory extends DefaultMOMutableRow2PCFactory
   {
      @Override
      public synchronized MOTableRow createRow(OID index, Variable[] values)
        throws UnsupportedOperationException
      {
         // Every row the table creates through this factory is a PortStatsRow.
         return new PortStatsGroup.PortStatsRow(index, values);
      }

      @Override
      public synchronized void freeRow(MOTableRow row)
      {
      }
   }

   /**
    * Typed accessors over the row's value array using the VALUE_ positions; a getter's cast throws
    * ClassCastException if another Variable type was stored at that position.
    */
   public static class PortStatsRow extends DefaultMOMutableRow2PC
   {
      public PortStatsRow(OID index, Variable[] values)
      {
         super(index, values);
      }

      public Integer32 getIndexColumn()
      {
         return (Integer32)getValue(0);
      }

      public void setIndexColumn(Integer32 index)
      {
         setValue(0, index);
      }

      public OctetString getPortName()
      {
         // The port name sits at position 2 and the project name at position 1, the reverse of
         // their order among these accessors.
         return (OctetString)getValue(2);
      }

      public void setPortName(OctetString portName)
      {
         setValue(2, portName);
      }

      public OctetString getProjectName()
      {
         return (OctetString)getValue(1);
      }

      public void setProjectName(OctetString projectName)
      {
         setValue(1, projectName);
      }

      public OctetString getAddress()
      {
         return (OctetString)getValue(3);
      }

      public void setAddress(OctetString address)
      {
         setValue(3, address);
      }

      public Counter64 getTotalBytes()
      {
         return (Counter64)getValue(4);
      }

      public void setTotalBytes(Counter64 totalBytes)
      {
         setValue(4, totalBytes);
      }

      public Counter64 getInBytes()
      {
         return (Counter64)getValue(5);
      }

      public void setInBytes(Counter64 inBytes)
      {
         setValue(5, inBytes);
      }

      public Counter64 getOutBytes()
      {
         return (Counter64)getValue(6);
      }

      public void setOutBytes(Counter64 outBytes)
      {
         setValue(6, outBytes);
      }

      public OctetString getTimestamp()
      {
         return (OctetString)getValue(7);
      }

      public void setTimestamp(OctetString timestamp)
      {
         setValue(7, timestamp);
      }
   }
}
