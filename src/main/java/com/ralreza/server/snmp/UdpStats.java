/*
 * Maps the MIB-II udp scalars to columns of the kernel's "Udp:" values line; parse keeps the
 * numbers in KernelCounters and get(Field) reads the field's column, or 0 when it is absent.
 */
package com.ralreza.server.snmp;

/**
 * The UDP counters of the kernel (the "Udp:" line of /proc/net/snmp).
 */
public final class UdpStats extends KernelCounters
{
   /**
    * The scalars of the MIB-II udp group (1.3.6.1.2.1.7) by sub-identifier and kernel column.
    */
   public enum Field implements CounterField
   {
      /**
       * The sub-identifier is the column plus one. For the line "Udp: 10 2 0 12", IN_DATAGRAMS
       * reads 10 and OUT_DATAGRAMS reads 12, and values after the fourth are not exposed.
       */
      IN_DATAGRAMS(1, 0, Type.COUNTER),
      NO_PORTS(2, 1, Type.COUNTER),
      IN_ERRORS(3, 2, Type.COUNTER),
      OUT_DATAGRAMS(4, 3, Type.COUNTER);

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

   private UdpStats(String valuesLine)
   {
      super(valuesLine);
   }

   /**
    * @param valuesLine the values line of the protocol in /proc/net/snmp
    */
   public static UdpStats parse(String valuesLine)
   {
      return new UdpStats(valuesLine);
   }

   public long get(Field field)
   {
      return get(field.getColumn());
   }
}
