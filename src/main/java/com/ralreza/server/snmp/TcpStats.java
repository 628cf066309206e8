/*
 * Maps the MIB-II tcp scalars to columns of the kernel's "Tcp:" values line. parse keeps the
 * numbers in KernelCounters, and get(Field) reads the field's column unchanged, with 0 for a
 * column the line lacks.
 */
package com.ralreza.server.snmp;

/**
 * The TCP counters of the kernel (the "Tcp:" line of /proc/net/snmp).
 */
public final class TcpStats extends KernelCounters
{
   /**
    * The scalars of the MIB-II tcp group (1.3.6.1.2.1.6) by sub-identifier and kernel column.
    */
   public enum Field implements CounterField
   {
      /**
       * The first four fields are INTEGER settings, CURR_ESTAB is a GAUGE and the rest are
       * COUNTER; up to RETRANS_SEGS the sub-identifier is the column plus one.
       */
      RTO_ALGORITHM(1, 0, Type.INTEGER),
      RTO_MIN(2, 1, Type.INTEGER),
      RTO_MAX(3, 2, Type.INTEGER),
      MAX_CONN(4, 3, Type.INTEGER),
      ACTIVE_OPENS(5, 4, Type.COUNTER),
      PASSIVE_OPENS(6, 5, Type.COUNTER),
      ATTEMPT_FAILS(7, 6, Type.COUNTER),
      ESTAB_RESETS(8, 7, Type.COUNTER),
      CURR_ESTAB(9, 8, Type.GAUGE),
      IN_SEGS(10, 9, Type.COUNTER),
      OUT_SEGS(11, 10, Type.COUNTER),
      RETRANS_SEGS(12, 11, Type.COUNTER),
      /**
       * Sub-identifier 13 is skipped, so from here the sub-identifier is the column plus two:
       * IN_ERRS reads column 12 but answers at sub-identifier 14.
       */
      IN_ERRS(14, 12, Type.COUNTER),
      OUT_RSTS(15, 13, Type.COUNTER);

      private final int subId;
      private final int column;
      private final Type type;

      Field(int subId, int column, Type type)
      {
         this.subId = subId;
         this.column = column;
         this.type = type;
      }

      @Override
      public int getSubId()
      {
         return subId;
      }

      @Override
      public int getColumn()
      {
         return column;
      }

      @Override
      public Type getType()
      {
         return type;
      }
   }

   private TcpStats(String valuesLine)
   {
      super(valuesLine);
   }

   /**
    * @param valuesLine the values line of the protocol in /proc/net/snmp
    */
   public static TcpStats parse(String valuesLine)
   {
      return new TcpStats(valuesLine);
   }

   public long get(Field field)
   {
      return get(field.getColumn());
   }
}
