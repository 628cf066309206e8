/*
 * Describes one kernel counter exposed as a MIB scalar and converts its long value to the matching
 * SNMP variable; AbstractMibGroup.addCounters uses both.
 */
package com.ralreza.server.snmp;

import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Variable;

/**
 * A scalar of a MIB-II group whose value is a kernel counter: its sub-identifier in the group, its
 * column in the kernel's counter line and its SNMP type.
 */
public interface CounterField
{
   enum Type
   {
      INTEGER,
      COUNTER,
      GAUGE
   }

   int getSubId();

   int getColumn();

   Type getType();

   /**
    * @return the value as a variable of the field's type; counters and gauges wrap at 32 bits
    */
   static Variable toVariable(Type type, long value)
   {
      switch (type)
      {
      case COUNTER:
         // Keeps the low 32 bits, so 4294967301 becomes 5. INTEGER instead casts to int, so values
         // above 2147483647 can come out negative.
         return new Counter32(value & 0xFFFFFFFFL);
      case GAUGE:
         return new Gauge32(value & 0xFFFFFFFFL);
      default:
         return new Integer32((int) value);
      }
   }
}
