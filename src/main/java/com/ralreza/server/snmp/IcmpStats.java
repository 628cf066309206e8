/*
 * Maps the MIB-II icmp scalars to columns of the kernel's "Icmp:" values line and reads them.
 * parse hands the line to KernelCounters, which keeps the numbers by column. get(Field) turns a
 * field's column into an index, shifting it when the line is longer than the field list. It then
 * reads that index through KernelCounters.get(int), which gives 0 for a column the line lacks.
 */
package com.ralreza.server.snmp;

/**
 * The ICMP counters of the kernel (the "Icmp:" line of /proc/net/snmp).
 */
public final class IcmpStats extends KernelCounters
{
   /**
    * The scalars of the MIB-II icmp group (1.3.6.1.2.1.5) by sub-identifier and kernel column.
    */
   public enum Field implements CounterField
   {
      /**
       * Sub-identifiers run from 1 to 26 and columns from 0 to 25, so before any shift each
       * field's column is its sub-identifier minus one; every field is a counter.
       */
      IN_MSGS(1, 0, Type.COUNTER),
      IN_ERRORS(2, 1, Type.COUNTER),
      IN_DEST_UNREACHS(3, 2, Type.COUNTER),
      IN_TIME_EXCDS(4, 3, Type.COUNTER),
      IN_PARM_PROBS(5, 4, Type.COUNTER),
      IN_SRC_QUENCHS(6, 5, Type.COUNTER),
      IN_REDIRECTS(7, 6, Type.COUNTER),
      IN_ECHOS(8, 7, Type.COUNTER),
      IN_ECHO_REPS(9, 8, Type.COUNTER),
      IN_TIMESTAMPS(10, 9, Type.COUNTER),
      IN_TIMESTAMP_REPS(11, 10, Type.COUNTER),
      IN_ADDR_MASKS(12, 11, Type.COUNTER),
      IN_ADDR_MASK_REPS(13, 12, Type.COUNTER),
      OUT_MSGS(14, 13, Type.COUNTER),
      OUT_ERRORS(15, 14, Type.COUNTER),
      OUT_DEST_UNREACHS(16, 15, Type.COUNTER),
      OUT_TIME_EXCDS(17, 16, Type.COUNTER),
      OUT_PARM_PROBS(18, 17, Type.COUNTER),
      OUT_SRC_QUENCHS(19, 18, Type.COUNTER),
      OUT_REDIRECTS(20, 19, Type.COUNTER),
      OUT_ECHOS(21, 20, Type.COUNTER),
      OUT_ECHO_REPS(22, 21, Type.COUNTER),
      OUT_TIMESTAMPS(23, 22, Type.COUNTER),
      OUT_TIMESTAMP_REPS(24, 23, Type.COUNTER),
      OUT_ADDR_MASKS(25, 24, Type.COUNTER),
      OUT_ADDR_MASK_REPS(26, 25, Type.COUNTER);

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

   private IcmpStats(String valuesLine)
   {
      super(valuesLine);
   }

   /**
    * @param valuesLine the values line of the protocol in /proc/net/snmp
    */
   public static IcmpStats parse(String valuesLine)
   {
      return new IcmpStats(valuesLine);
   }

   /**
    * Kernels that count checksum errors report them as a third column; the columns after it
    * move one place to the right.
    */
   public long get(Field field)
   {
      // Example: a line of 27 values makes size() exceed the 26 fields, so IN_DEST_UNREACHS
      // (column 2) is read from column 3, while IN_MSGS and IN_ERRORS (columns 0 and 1) stay where
      // they are.
      int column = field.getColumn();
      if (size() > Field.values().length && column >= 2)
      {
         column++;
      }
      return get(column);
   }
}
