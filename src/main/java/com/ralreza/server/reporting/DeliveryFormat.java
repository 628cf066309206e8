/*
 * Lists the report delivery formats, each with a fixed numeric id (1, 2 or 4) that getId returns.
 */
package com.ralreza.server.reporting;

import com.ralreza.util.IdentifiableEnum;

public enum DeliveryFormat
   implements IdentifiableEnum<DeliveryFormat>
{
   XML(1),
   CSV(2),
   CHART(4);

   private final int _id;
   DeliveryFormat(int id)
   {
      _id = id;
   }
   @Override
   public final int getId()
   {
      return _id;
   }
}
