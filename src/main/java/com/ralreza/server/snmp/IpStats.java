/*
 * Maps the MIB-II ip scalars to columns of the kernel's "Ip:" values line. parse keeps the line's
 * numbers in KernelCounters, and get(Field) reads the field's column there, giving 0 for a column
 * the line lacks.
 */
package com.ralreza.server.snmp;

/**
 * The IP counters of the kernel (the "Ip:" line of /proc/net/snmp).
 */
public final class IpStats extends KernelCounters
{
   /**
    * The scalars of the MIB-II ip group (1.3.6.1.2.1.4) by sub-identifier and kernel column.
    */
   public enum Field implements CounterField
   {
      /**
       * Sub-identifiers 1 to 19 match columns 0 to 18 in order, with no shift; FORWARDING,
       * DEFAULT_TTL and REASM_TIMEOUT are INTEGER and the rest are COUNTER.
       */
      FORWARDING(1, 0, Type.INTEGER),
      DEFAULT_TTL(2, 1, Type.INTEGER),
      IN_RECEIVES(3, 2, Type.COUNTER),
      IN_HDR_ERRORS(4, 3, Type.COUNTER),
      IN_ADDR_ERRORS(5, 4, Type.COUNTER),
      FORW_DATAGRAMS(6, 5, Type.COUNTER),
      IN_UNKNOWN_PROTOS(7, 6, Type.COUNTER),
      IN_DISCARDS(8, 7, Type.COUNTER),
      IN_DELIVERS(9, 8, Type.COUNTER),
      OUT_REQUESTS(10, 9, Type.COUNTER),
      OUT_DISCARDS(11, 10, Type.COUNTER),
      OUT_NO_ROUTES(12, 11, Type.COUNTER),
      REASM_TIMEOUT(13, 12, Type.INTEGER),
      REASM_REQDS(14, 13, Type.COUNTER),
      REASM_OKS(15, 14, Type.COUNTER),
      REASM_FAILS(16, 15, Type.COUNTER),
      FRAG_OKS(17, 16, Type.COUNTER),
      FRAG_FAILS(18, 17, Type.COUNTER),
      FRAG_CREATES(19, 18, Type.COUNTER);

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

   private IpStats(String valuesLine)
   {
      super(valuesLine);
   }

   /**
    * @param valuesLine the values line of the protocol in /proc/net/snmp
    */
   public static IpStats parse(String valuesLine)
   {
      return new IpStats(valuesLine);
   }

   /**
    * Reads the column unchanged, unlike IcmpStats.get; a short line gives 0 for every field past
    * its end, for example FRAG_CREATES on a line of 18 values.
    */
   public long get(Field field)
   {
      return get(field.getColumn());
   }
}
