/*
 * Parses one values line into a long array once, at construction, and serves it by column index;
 * the protocol subclasses map their named fields onto these indexes.
 */
package com.ralreza.server.snmp;

/**
 * The values of one protocol line of the kernel's SNMP counters (/proc/net/snmp), by column.
 */
public abstract class KernelCounters
{
   private final long[] values;

   protected KernelCounters(String valuesLine)
   {
      this.values = parseValues(valuesLine);
   }

   /**
    * @return the numbers of a values line such as "Udp: 10 2 0 12", without its protocol prefix
    */
   private static long[] parseValues(String line)
   {
      if (line == null)
      {
         return new long[0];
      }
      // Splitting on runs of whitespace after trimming lets tabs and repeated spaces between
      // columns count as one separator.
      String[] tokens = line.trim().split("\\s+");
      int start = tokens.length > 0 && tokens[0].endsWith(":") ? 1 : 0;
      long[] result = new long[tokens.length - start];
      for (int i = start; i < tokens.length; i++)
      {
         try
         {
            result[i - start] = Long.parseLong(tokens[i]);
         }
         catch (NumberFormatException e)
         {
            // A token that is not a decimal long, such as one past Long.MAX_VALUE, is stored as 0,
            // so one bad column does not lose the others.
            result[i - start] = 0;
         }
      }
      return result;
   }

   /**
    * @return the value of the column, or 0 when the line has no such column
    */
   public final long get(int column)
   {
      return column >= 0 && column < values.length ? values[column] : 0;
   }

   /**
    * @return the number of columns of the line
    */
   public final int size()
   {
      return values.length;
   }

   @Override
   public String toString()
   {
      return java.util.Arrays.toString(values);
   }
}
