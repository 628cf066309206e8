/*
 * Every lookup override calls refresh before delegating to the parent model, so subclasses only
 * implement loadRows and never call it themselves.
 */
package com.ralreza.server.snmp;

import java.util.Iterator;

import org.snmp4j.agent.mo.DefaultMOMutableTableModel;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.smi.OID;

/**
 * A table model whose rows are read from the system: before a lookup it reloads them with
 * {@link #loadRows()} when they are older than a few seconds, so a walk of the table sees one
 * consistent set of rows.
 */
public abstract class AbstractRowTableModel extends DefaultMOMutableTableModel
{
   private static final long RELOAD_INTERVAL_MILLIS = 4000;

   /**
    * Zero means the rows were never loaded, which forces the first lookup to load them.
    */
   private long loadedAt;

   /**
    * Replaces the rows with the current ones (by {@link #clear()} and {@link #addRow}).
    */
   public abstract void loadRows();

   private synchronized void refresh()
   {
      long now = System.currentTimeMillis();
      // Example: rows loaded at 10000 ms serve calls up to 14000 ms, and a call at 14001 reloads.
      // loadedAt is set only after loadRows returns, so a load that throws is retried on the next
      // call.
      if (loadedAt == 0 || now - loadedAt > RELOAD_INTERVAL_MILLIS)
      {
         loadRows();
         loadedAt = now;
      }
   }

   @Override
   public int getRowCount()
   {
      refresh();
      return super.getRowCount();
   }

   @Override
   public synchronized MOTableRow getRow(OID index)
   {
      refresh();
      return super.getRow(index);
   }

   @Override
   public synchronized OID firstIndex()
   {
      refresh();
      return super.firstIndex();
   }

   @Override
   public synchronized OID lastIndex()
   {
      refresh();
      return super.lastIndex();
   }

   @Override
   public synchronized Iterator iterator()
   {
      refresh();
      return super.iterator();
   }

   @Override
   public synchronized Iterator tailIterator(OID lowerBound)
   {
      refresh();
      return super.tailIterator(lowerBound);
   }
}
