/*
 * Lists the dimensions a report series can be grouped by. Each one pairs a numeric id and a
 * message key, exposed through MessageKeyedEnum, with a database column name.
 */
package com.ralreza.server.reporting;

import com.ralreza.util.MessageKeyedEnum;

public enum Grouping implements MessageKeyedEnum<Grouping> {
   /**
    * Ids run 1 to 6 and are stored in fields rather than taken from ordinal(), so reordering the
    * constants leaves each id unchanged.
    */
   IP(1, "RM_DSERIES_IP", "SOURCEIP"),

   SERVICE(2, "RM_DSERIES_SERVICE", "WSDLSERVICE"),

   PORT(3, "RM_DSERIES_PORT", "WSDLPORT"),

   OPERATION(4, "RM_DSERIES_OPERATION", "WSDLOPERATION"),

   PROJECT(5, "RM_DSERIES_PROJECT", "WSDLPROJECT"),

   RESPONSE_STATUS(6, "RM_DSERIES_RESPONSE_STATUS", "RESPONSESTATUS"),;

   private final int _id;

   private final String _messageKey;

   private final String _columnName;

   private Grouping(final int id, final String messageKey, final String columnName) {
      _id = id;
      _messageKey = messageKey;
      _columnName = columnName;
   }

   @Override
   public final int getId() {
      return _id;
   }

   @Override
   public final String getMessageKey() {
      return _messageKey;
   }

   /**
    * Returns the bare column name, with no schema or table qualifier.
    */
   public final String getColumnName() {
      return _columnName;
   }
}
