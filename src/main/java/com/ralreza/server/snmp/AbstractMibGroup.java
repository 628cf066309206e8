/*
 * Collects read-only SNMP managed objects that subclasses build in their constructors, and
 * registers or unregisters all of them with an agent's MOServer. Scalars take their value from a
 * Supplier on every read, counter groups become one scalar per CounterField, and tables get
 * factory-made read-only columns backed by an AbstractRowTableModel that reloads its rows. Objects
 * are registered in the order they were added.
 */
package com.ralreza.server.snmp;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.ManagedObject;
import org.snmp4j.agent.mo.DefaultMOFactory;
import org.snmp4j.agent.mo.DefaultMOMutableRow2PC;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOColumn;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.agent.mo.MOTableSubIndex;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * A group of read-only MIB objects (scalars and tables) whose values are read when they are asked
 * for.
 */
public abstract class AbstractMibGroup implements MOGroup
{
   protected static final MOFactory FACTORY = DefaultMOFactory.getInstance();

   /**
    * Filled only by the add methods, so every object must be added before registerMOs is called;
    * objects added later are not registered.
    */
   private final List<ManagedObject> objects = new ArrayList<ManagedObject>();

   /**
    * Adds a read-only scalar at the instance "&lt;oid&gt;.0" whose value is read on each request.
    */
   protected final void addScalar(final OID oid, final Supplier<Variable> value)
   {
      // The supplier is called once here to give the scalar a starting value, and again on every
      // getValue. Example: oid 1.3.6.1.2.1.2.1 gives the instance 1.3.6.1.2.1.2.1.0.
      objects.add(new MOScalar(new OID(oid.getValue(), new int[] { 0 }), MOAccessImpl.ACCESS_READ_ONLY, value.get())
      {
         @Override
         public Variable getValue()
         {
            return value.get();
         }
      });
   }

   /**
    * Adds the scalars of kernel counters under the group's OID.
    */
   protected final void addCounters(final OID group, final CounterField[] fields, final java.util.function.ToLongFunction<CounterField> reader)
   {
      for (final CounterField field : fields)
      {
         // Each field becomes the scalar group.subId.0; for example, group 1.3.6.1.2.1.4 and
         // sub-id 3 give 1.3.6.1.2.1.4.3.0. The reader runs on each read, and its long is
         // converted to the field's SNMP type.
         addScalar(new OID(group.getValue(), new int[] { field.getSubId() }),
            () -> CounterField.toVariable(field.getType(), reader.applyAsLong(field)));
      }
   }

   /**
    * Adds a read-only table.
    *
    * @param entryOid   the OID of the table entry
    * @param subIndexes the parts of the row index
    * @param syntaxes   the SMI syntax of each column, the first being column 1
    * @param model      the model that reads the rows
    */
   protected final void addTable(final OID entryOid, final MOTableSubIndex[] subIndexes, final int[] syntaxes,
      final AbstractRowTableModel model)
   {
      MOColumn[] columns = new MOColumn[syntaxes.length];
      for (int i = 0; i < syntaxes.length; i++)
      {
         // Column ids start at 1, so syntaxes[0] describes column 1; the model is given the same
         // count so that its rows line up with the columns.
         columns[i] = FACTORY.createColumn(i + 1, syntaxes[i], MOAccessImpl.ACCESS_READ_ONLY);
      }
      model.setColumnCount(syntaxes.length);
      objects.add(FACTORY.createTable(entryOid, FACTORY.createIndex(subIndexes, false, oid -> true), columns, model));
   }

   /**
    * @return a row of a table model
    */
   protected static DefaultMOMutableRow2PC row(final OID index, final Variable[] values)
   {
      return new DefaultMOMutableRow2PC(index, values);
   }

   @Override
   public void registerMOs(final MOServer server, final OctetString context) throws DuplicateRegistrationException
   {
      for (ManagedObject object : objects)
      {
         server.register(object, context);
      }
   }

   @Override
   public void unregisterMOs(final MOServer server, final OctetString context)
   {
      for (ManagedObject object : objects)
      {
         server.unregister(object, context);
      }
   }
}
