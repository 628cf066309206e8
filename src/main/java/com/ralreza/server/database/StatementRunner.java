package com.ralreza.server.database;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.microsoft.sqlserver.jdbc.SQLServerParameterMetaData;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Statement runner utility class
 */

public class StatementRunner
{

  protected static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

  protected static final byte[] NOT_AVAILABLE_BYTES =
        StringUtils.getUtf8Bytes(ResourceBundleWrapper.LOGGING.getString("RM_NOT_AVAILABLE"));

  /**
   * Constructor for subclasses
   */

  protected StatementRunner() { /* nothing */ }

  public static final String schemaPrefix(final String schema) {
    // For example, "app" becomes "app.". An empty schema gives "", so names stay unqualified.
    return StringUtils.isEmpty(schema) ? "" : schema + ".";
  }

  public static final void execute(final DatabaseQuery query)
  throws SQLException 
  {
    executeWithState(query, ProcessState.DEFAULT);
  }

  public static final void executeWithState(final DatabaseQuery query, final ProcessState state)
  throws SQLException 
  {
    DatabaseManager.getInstance().execute(query.getPolicy(),
      c -> runStatement(query, c), false, state);
    query.release();
  }

  private static DatabaseQuery runStatement(final DatabaseQuery query, final Connection c)
  throws SQLException 
  {
    PreparedStatement stmt = null;
    try
    {
      // obtain a scroll insensitive read only statement
      final String statement = query.getSql();
      final int type = ResultSet.TYPE_SCROLL_INSENSITIVE;
      final int concurrency = ResultSet.CONCUR_READ_ONLY;
      if (query.isCallable()) {
        stmt = c.prepareCall(statement, type, concurrency);
      }
      else
      {
        stmt = c.prepareStatement(statement, type, concurrency);
      }
      // Two minutes, passed to setQueryTimeout as 120 seconds.
      stmt.setQueryTimeout((int) TimeUnit.MINUTES.toSeconds(2L));
      // bind parameters
      query.bindParameters(stmt);
      // execute the statement
      boolean hasResultSet = stmt.execute();
      // process all updates and results (if any)
      boolean hasNext = true;
      // Walks every result the statement produces, mixing result sets and update counts. Update
      // counts are collected in order, so two updates give a list of two counts.
      int updates = 0;
      final List<Integer> updateCounts = new ArrayList<Integer>();
      do
      {
        if (hasResultSet) {
          processResults(query, stmt);
        } else {
          // A count of -1 with no result set means JDBC has no more results; this is the only way
          // the loop ends.
          updates = stmt.getUpdateCount();
          if (updates >= 0) {
            if (LOG.isFineEnabled()) {
              LOG.fine("TASK_QUERY_DATA_SOURCE_UPDATE_ROW_COUNT", updates);
            }
            updateCounts.add(updates);
          } else { hasNext = false; }
        }
        // Must be called after each result, or the loop would read the same result again.
        hasResultSet = stmt.getMoreResults();
      }
      while (hasNext);
      query.setUpdateCounts(updateCounts);
      // add any output parameters keyed by parameter index
      if (stmt instanceof CallableStatement)
      {
        query.setOutputParameters(readOutputParameters(query, (CallableStatement) stmt));
      }
    } 
    finally
    {
      // Runs on success and on failure. Close errors are swallowed so they cannot replace an
      // exception thrown during execution.
      closeQuietly(stmt);
    }
    return query;
  }

  /**
   * Reads the output parameters of a callable statement, keyed by parameter index.
   * Parameters whose mode is input only are included only when they can be read
   * and are not null.
   */

  private static Map<Integer, Object> readOutputParameters(final DatabaseQuery query,
                                                           final CallableStatement cstmt)
  throws SQLException
  {
    final Map<Integer, Object> outputs = new LinkedHashMap<Integer, Object>();
    final ParameterMetaData pmd = cstmt.getParameterMetaData();
    final boolean isOutputMetaData = supportsOutputParameters(query, pmd);
    // For SQL Server procedure calls the count is one more than the metadata reports. For example,
    // 2 described parameters give indexes 1 to 3.
    final int paramCount = pmd.getParameterCount() + (isOutputMetaData ? 1 : 0);
    // SQL Server procedure calls add an output parameter at position #1
    Object output;
    int mode;
    for (int i = 1; i <= paramCount; i++)
    {
      mode = getParameterMode(pmd, isOutputMetaData, i);
      try
      {
        if (isOutputMode(mode))
        {
          output = cstmt.getObject(i);
          outputs.put(i, output);
        }
        else
        {
          // if input parameter, ignore exceptions and do not pollute parameter output
          try
          {
            output = cstmt.getObject(i);
            if (output != null) {
              outputs.put(i, output);
            }
          }
          catch (SQLException exc) { /* ignored */ }
        }
      }
      catch (SQLException exc)
      {
        // A read failure is tolerated only when the parameter mode could not be determined.
        // Otherwise it is rethrown.
        if (mode != ParameterMetaData.parameterModeUnknown) { throw exc; }
      }
    }
    return outputs;
  }

  private static boolean isOutputMode(final int mode)
  {
    // Unknown and in/out modes count as output, so those values are stored even when null.
    return mode != ParameterMetaData.parameterModeIn;
  }

  private static int getParameterMode(final ParameterMetaData pmd,
                                      final boolean isOutputMetaData,
                                      final int i)
  {
    // Stays unknown when the provider cannot report parameter modes.
    int mode = ParameterMetaData.parameterModeUnknown;
    try
    {
      // the metadata does not include the output parameter at position #1
      if (isOutputMetaData)
      {
        if (i == 1) {
          mode = ParameterMetaData.parameterModeOut;
        }
        else
        {
          // Shifted by one because the metadata omits the leading output parameter. For example,
          // statement index 2 reads metadata index 1.
          mode = pmd.getParameterMode(i - 1);
        }
      } else { mode = pmd.getParameterMode(i); }
    }
    catch (SQLException exc) { /* provider does not support parameter mode */ }
    return mode;
  }

  private static boolean supportsOutputParameters(final DatabaseQuery query,
                                                  final ParameterMetaData pmd)
  {
    // Both conditions are required; other statements on SQL Server are not shifted.
    return pmd instanceof SQLServerParameterMetaData && query.isProcedureCall();
  }

  /**
   * Release database resources
   *
   * @param statement the statement to close, may be null
   */
  
  public static void closeQuietly(final PreparedStatement statement)
  {
    if (statement != null)
    {
      try
      {
        statement.close();
      }
      catch (SQLException sqle) {
        /* unexpected statement exception on close */
      }
    }
  }

  /**
   * Process the current result set of the statement using the query
   *
   * @param query consuming the rows
   * @param stmt to process
   *
   * @throws SQLException if errors occur
   */

  public static void processResults(final DatabaseQuery query, final PreparedStatement stmt)
  throws SQLException 
  {
    try (final ResultSet resultSet = stmt.getResultSet())
    {
      // The result set is closed when this block exits, even if consumeRows throws.
      final int rows = query.consumeRows(resultSet);
      if (LOG.isFineEnabled()) {
        LOG.fine("TASK_QUERY_DATA_SOURCE_ROWS", Integer.toString(rows));
      }
    }
  }

  public static final String qualifyName(final DatabasePolicy policy, final String objectName)
  {
    final DatabaseType type = policy.getDatabaseType();
    final StringBuilder qualifedObject = new StringBuilder();
    // For example, schema "app" and object "users" give "app.users" when the type requires a
    // schema, and "users" otherwise.
    if (type.isRequiresSchema()) {
      qualifedObject.append(schemaPrefix(policy.getSchema()));
    }
    qualifedObject.append(objectName);
    return qualifedObject.toString();
  }

  /**
   * A null name passes through for other types but throws on PostgreSQL.
   */
  public static String normalizeName(final DatabaseType type, final String name)
  {
    // names are lower case for postgresql
    return type.isPostgreSQL() ? name.toLowerCase() : name;
  }

  public static String emptyToDash(final DatabaseType type, final String value)
  {
    // For example, "" becomes "-" on Oracle and stays "" on every other type.
    String result = value;
    // oracle uniquely treat an empty string as null. use a dash sentinel value instead
    if (StringUtils.isEmpty(value) && type.isOracle()) {
      result = "-";
    }
    return result;
  }

}
