/*
 * Builds one SQL condition of the form "column operator ?" and binds the value as a single
 * parameter tagged with the column; for example, ("age", ">", 30L) gives "age > ?" with 30 bound.
 * Column and operator go into the SQL text as given, and the two-argument form is string equality.
 */
package com.ralreza.server.reporting;

import com.ralreza.util.CollectionUtils;
import com.ralreza.util.sql.SqlBuilder;
import com.ralreza.util.sql.SqlParam;

public final class ReportingCriterion extends SqlBuilder
{
   public ReportingCriterion(String column, String operator, long value)
   {
      appendWithParams(column+" "+operator+" ?", CollectionUtils.listOf(new SqlParam[]{new SqlParam(value, column)}));
   }

   public ReportingCriterion(String column, String operator, String value)
   {
      appendWithParams(column+" "+operator+" ?", CollectionUtils.listOf(new SqlParam[]{new SqlParam(value, column)}));
   }

   public ReportingCriterion(String column, String operator, double value)
   {
      appendWithParams(column+" "+operator+" ?", CollectionUtils.listOf(new SqlParam[]{new SqlParam(value, column)}));
   }

   public ReportingCriterion(String column, String value)
   {
      this(column, "=", value);
   }
}
