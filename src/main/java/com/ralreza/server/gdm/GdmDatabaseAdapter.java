package com.ralreza.server.gdm;

import com.ralreza.server.SystemManager;
import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabaseObject;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseSession;
import com.ralreza.server.database.DatabaseType;
import com.ralreza.server.database.StatementRunner;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.quarantine.GeneratedKeyInserter;
import com.ralreza.util.StringUtils;
import com.ralreza.util.ScriptCompiler;
import com.ralreza.util.SqlConsumer;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.sql.BlobReader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Provides functionality for inserting GDM configuration records into a
 * relational data source as well as selecting and deleting configuration
 * records in the data source.
 */
public final class GdmDatabaseAdapter
    extends StatementRunner
    implements DatabaseSession
{

  /** The query time out seconds. */
  private static final int QUERY_TIMEOUT_SECONDS = 30;

  /** Database table names. */
  private static final String TABLE_CONFIGURATION =
    "configuration";
  private static final String TABLE_CONFIGURATION_POLICY =
    "configuration_policy";
  private static final String TABLE_CONFIGURATION_AGENT =
    "configuration_agent";
  private static final String TABLE_CONFIGURATION_AGENT_GROUP =
    "configuration_agent_group";

  /** Database character field lengths. */
  private static final int NAME_MAX_LENGTH = 255;
  /**
   * Each width is used by insertConfiguration to shorten the matching column value before it is
   * written.
   */
  private static final int VERSION_MAX_LENGTH = 16;
  private static final int DOMAIN_MAX_LENGTH = 80;
  private static final int MACHINE_MAX_LENGTH = 80;
  private static final int MODEL_MAX_LENGTH = 80;
  private static final int PUBLISHER_MAX_LENGTH = 80;
  private static final int AGENT_MAX_LENGTH = 80;
  private static final int GROUP_MAX_LENGTH = 80;
  private static final int POLICY_MAX_LENGTH = 80;

  /**
   * An enumeration of sort options.
   */
  public enum SortBy
  {

    /** Sort by record ID. */
    ID("id"),

    /** Sort by name. */
    NAME("name"),

    /** Sort by version. */
    VERSION("version"),

    /** Sort by type. */
    POLICY_TYPE("type"),

    /** Sort by machine. */
    MACHINE("machine"),

    /** Sort by model. */
    MODEL("model"),

    /** Sort by publisher. */
    PUBLISHER("publisher"),

    /** Sort by date created. */
    DATE("created");

    /** The row name. */
    private final String _rowName;

    /**
     * Instantiates a new sort by.
     *
     * @param rowName the row name
     */
    SortBy(final String rowName)
    {
      _rowName = rowName;
    }

    /**
     * Returns the name of the selected option.
     *
     * @return the name of the selected option
     */
    public String getRowName()
    {
      return _rowName;
    }
  }

  /**
   * An enumeration of sort orders.
   */
  public enum SortOrder
  {

    /** Sort ascending. */
    ASCENDING,

    /** Sort descending. */
    DESCENDING
  }

  /** The generated key columns. */
  private static final String[] GENERATED_KEY_COLUMNS =
  {
    "id"
  };

  /**
   * Saves the specified managed object in the database. Logs the error if
   * the save fails.
   *
   * @param  mo  managed object to save
   * @param  ps  the process state
   *
   * @throws  DatabaseException  if an error occurs writing the managed object
   * to the database
   */
  @Override
  public final void insert(
    final DatabaseObject mo,
    final ProcessState ps)
    throws DatabaseException
  {
    // The cast sits outside the try, so a non-ConfigurationRecord fails with ClassCastException
    // rather than a logged DatabaseException.
    final ConfigurationRecord record =
      (ConfigurationRecord) mo;
    final DatabasePolicy policy = record.getDatabasePolicy();
    try {
      DatabaseManager.getInstance().execute(
                                          policy,
                                          connection ->
                                            insertConfiguration(
                                                    record,
                                                    policy,
                                                    connection),
                                          true,
                                          ps);
    } catch (Exception ex) {
      // Any failure, checked or runtime, is logged and then rethrown as a DatabaseException
      // carrying the localized message.
      ManagedObjectSerializer.logError("GD_DB_SAVE_EXCEPTION", ex);
      throw new DatabaseException(
        ResourceBundleWrapper.LOGGING.getString("GD_DB_SAVE_EXCEPTION"),
        ex);
    }
  }

  /**
   * Insert configuration.
   *
   * @param  record  the record
   * @param  policy  the policy
   * @param  connection  the connection
   *
   * @return  the generated configuration ID
   *
   * @throws  SQLException  the SQL exception
   */
  private long insertConfiguration(
    final ConfigurationRecord record,
    final DatabasePolicy policy,
    final Connection connection)
    throws SQLException
  {

    // Text fields go through abbreviate with the width constant for their column, so over-length
    // values are kept within the declared lengths.
    final String name =
      StringUtils.abbreviate(NAME_MAX_LENGTH, record.getName());
    final String version =
      StringUtils.abbreviate(VERSION_MAX_LENGTH, record.getVersion());
    final String domain =
      StringUtils.abbreviate(DOMAIN_MAX_LENGTH, record.getDomain());
    final String machine =
      StringUtils.abbreviate(MACHINE_MAX_LENGTH, record.getMachine());
    final String model =
      StringUtils.abbreviate(MODEL_MAX_LENGTH, record.getModel());
    final String publisher =
      StringUtils.abbreviate(PUBLISHER_MAX_LENGTH, record.getPublisher());
    // The type is stored without shortening, unlike the text fields above it.
    final String type = record.getType();
    final String[] policies = record.getPolicies();
    final String[] agents = record.getAgents();
    final String agentGroup = record.getAgentGroup();
    // Values must stay in the same order as the column list. The returned id is the generated key
    // read from the "id" column, and it keys every link row below.
    final long id =
      GeneratedKeyInserter.insert(
              connection,
              new Object[]
              {
                name,
                version,
                type,
                domain,
                machine,
                model,
                publisher,
                record.getData()
              },
              "INSERT INTO " + qualifyName(policy, TABLE_CONFIGURATION) +
                " (name, version, type, domain, machine, model, publisher," +
                " data) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
              GENERATED_KEY_COLUMNS);

    // A null policy or agent array means no link rows of that kind.
    if (policies != null) {
      // A HashSet removes duplicate policy names, so each (id, name, type) row is inserted once.
      // Insert order then follows the set's iteration order, not the array's. Duplicates are
      // removed before shortening, so two names that differ only past the limit still give two
      // rows.
      for (String p : new HashSet<>(Arrays.asList(policies))) {
        insertPolicyLink(
          id,
          StringUtils.abbreviate(POLICY_MAX_LENGTH, p),
          type,
          policy,
          connection);
      }
    }

    if (agents != null) {
      // Agent names are not deduplicated; a name listed twice is inserted twice.
      for (String agent : agents) {
        insertAgentLink(
          id,
          StringUtils.abbreviate(AGENT_MAX_LENGTH, agent),
          policy,
          connection);
      }
    }

    // A blank group name writes no group row.
    if (!StringUtils.isBlank(agentGroup)) {
      insertAgentGroupLink(
        id,
        StringUtils.abbreviate(GROUP_MAX_LENGTH, agentGroup),
        policy,
        connection);

    }
    return id;
  }

  /**
   * Insert policy link.
   *
   * @param  id  the id
   * @param  name  the name
   * @param  type  the type
   * @param  policy  the policy
   * @param  connection  the connection
   *
   * @throws  SQLException  the SQL exception
   */
  private static void insertPolicyLink(
    final long id,
    final String name,
    final String type,
    final DatabasePolicy policy,
    final Connection connection)
    throws SQLException
  {
    try (PreparedStatement stmt =
           connection.prepareStatement(
             "INSERT INTO " + qualifyName(
                                policy,
                                TABLE_CONFIGURATION_POLICY) +
               " (id, name, type) VALUES (?, ?, ?)")) {
      // The parameter order must match the (id, name, type) column list.
      int index = 0;
      stmt.setObject(++index, id);
      stmt.setObject(++index, name);
      stmt.setObject(++index, type);
      stmt.executeUpdate();
    }
  }

  /**
   * Insert agent link.
   *
   * @param  id  the id
   * @param  name  the name
   * @param  policy  the policy
   * @param  connection  the connection
   *
   * @throws  SQLException  the SQL exception
   */
  private static final void insertAgentLink(
    final long id,
    final String name,
    final DatabasePolicy policy,
    final Connection connection)
    throws SQLException
  {

    // Agent and agent group tables share the same (id, name) layout, so both go through
    // insertIntoTable.
    insertIntoTable(
      id,
      name,
      policy,
      connection,
      TABLE_CONFIGURATION_AGENT);
  }

  /**
   * Insert into table.
   *
   * @param  id  the id
   * @param  name  the name
   * @param  policy  the policy
   * @param  connection  the connection
   * @param  tableName  the table name
   *
   * @throws  SQLException  the SQL exception
   */
  private static void insertIntoTable(
    final long id,
    final String name,
    final DatabasePolicy policy,
    final Connection connection,
    final String tableName)
    throws SQLException
  {
    try (PreparedStatement stmt =
           connection.prepareStatement(
             "INSERT INTO " + qualifyName(policy, tableName) +
               " (id, name) VALUES (?, ?)")) {
      // The parameter order must match the (id, name) column list shared by the agent and agent
      // group tables.
      int index = 0;
      stmt.setObject(++index, id);
      stmt.setObject(++index, name);
      stmt.executeUpdate();
    }
  }

  /**
   * Insert agent group link.
   *
   * @param  id  the id
   * @param  name  the name
   * @param  policy  the policy
   * @param  connection  the connection
   *
   * @throws  SQLException  the SQL exception
   */
  private static final void insertAgentGroupLink(
    final long id,
    final String name,
    final DatabasePolicy policy,
    final Connection connection)
    throws SQLException
  {

    insertIntoTable(
      id,
      name,
      policy,
      connection,
      TABLE_CONFIGURATION_AGENT_GROUP);
  }

  /**
   * Delete configuration.
   *
   * @param  id  the id
   */
  public static final void deleteConfiguration(final long id)
  {
    final DatabasePolicy policy =
      SystemManager.getConfigurationDatabasePolicy();

    if (policy != null) {
      try {
        // Without a configuration database policy this does nothing. Database errors are logged
        // and not passed to the caller.
        deleteFromAllTables(policy, id);
      } catch (DatabaseException ex) {
        ManagedObjectSerializer.logError("GD_DB_GET_NAMES_EXCEPTION", ex);
      }
    }
  }

  /**
   * Deletes records with the specified configuration ID from all related
   * tables.
   *
   * @param  policy  the database policy
   * @param  configurationId  ID of configuration to delete
   *
   * @throws  DatabaseException  on database errors
   */
  static final void deleteFromAllTables(
    final DatabasePolicy policy,
    final long configurationId)
    throws DatabaseException
  {
    try {
      DatabaseManager.getInstance().execute(
                                          policy,
                                          connection ->
                                            deleteRows(
                                                    policy,
                                                    configurationId,
                                                    connection),
                                          true,
                                          ProcessState.DEFAULT);
    } catch (Exception ex) {
      // Every exception from the execute call, checked or runtime, is rethrown as a
      // DatabaseException with the cause's message.
      throw new DatabaseException(ex.getMessage(), ex);
    }

  }

  /**
   * Delete rows.
   *
   * @param  policy  the policy
   * @param  configurationId  the configuration id
   * @param  connection  the connection
   *
   * @return  the configuration id
   *
   * @throws  SQLException  the SQL exception
   */
  private static long deleteRows(
    final DatabasePolicy policy,
    final long configurationId,
    final Connection connection)
    throws SQLException
  {
    // Link tables are cleared first and the configuration row last, since the policy, agent and
    // group tables hold the configuration id in their own id column. One statement per table keeps
    // its rows only while the parent row still exists.
    for (String tablename : new String[]
    {
      TABLE_CONFIGURATION_POLICY,
      TABLE_CONFIGURATION_AGENT,
      TABLE_CONFIGURATION_AGENT_GROUP,
      TABLE_CONFIGURATION
    }) {
      try (PreparedStatement stmt =
             connection.prepareStatement(
              "DELETE FROM " + qualifyName(policy, tablename) +
                " WHERE id = ?")) {
        stmt.setLong(1, configurationId);
        stmt.executeUpdate();
      }
    }
    // The id is returned only to give the lambda passed to execute a result.
    return configurationId;
  }

  /**
   * Fetches a list of configuration records, sorted and optionally filtered on
   * optional constraints.
   *
   * @param  type  record type
   * @param  policyName  policy name
   * @param  agentName  agent name
   * @param  groupName  agent group name
   * @param  machine  machine name
   * @param  sortBy  sort by section
   * @param  sortOrder  sort order
   *
   * @return  array of configuration records meeting the specified criteria
   */
  public static final ConfigurationRecord[] search(
    final String type,
    final String policyName,
    final String agentName,
    final String groupName,
    final String machine,
    final SortBy sortBy,
    final SortOrder sortOrder)
  {
    // A blank type becomes null, so the search uses the default filter of all types except "fsx".
    final String[] types =
      StringUtils.isBlank(type) ?
      null : new String[]
    {
      type
    };
    return
      searchWithTypes(
        types,
        policyName,
        agentName,
        groupName,
        machine,
        sortBy,
        sortOrder);
  }

  /**
   * Searches configuration records of type fsx.
   *
   * @param  agentName  the agent name
   * @param  groupName  the group name
   * @param  machine  the machine
   * @param  sortBy  the sort by
   * @param  sortOrder  the sort order
   *
   * @return  the configuration record[]
   */
  public static final ConfigurationRecord[] searchAnyType(
    final String agentName,
    final String groupName,
    final String machine,
    final SortBy sortBy,
    final SortOrder sortOrder)
  {
    // This path never filters by policy name and always selects "fsx" records only.
    return
      searchWithTypes(
        new String[]
        {
          "fsx"
        },
        null,
        agentName,
        groupName,
        machine,
        sortBy,
        sortOrder);
  }

  /**
   * Search with types.
   *
   * @param  types  the types
   * @param  policyName  the policy name
   * @param  agentName  the agent name
   * @param  groupName  the group name
   * @param  machine  the machine
   * @param  sortBy  the sort by
   * @param  sortOrder  the sort order
   *
   * @return  the configuration record[]
   */
  private static final ConfigurationRecord[] searchWithTypes(
    final String[] types,
    final String policyName,
    final String agentName,
    final String groupName,
    final String machine,
    final SortBy sortBy,
    final SortOrder sortOrder)
  {
    final DatabasePolicy policy =
      SystemManager.getConfigurationDatabasePolicy();
    // Callers get an empty array both when no policy is configured and when the query fails. The
    // failure is only logged.
    ConfigurationRecord[] records = new ConfigurationRecord[0];
    if (policy != null) {
      try {
        records =
          query(
            new ConfigurationQuery.Builder().
              policy(policy).
              types(types).
              policyName(policyName).
              agentName(agentName).
              groupName(groupName).
              machineName(machine).
              sortBy(sortBy).
              sortOrder(sortOrder).
              build());
      } catch (DatabaseException ex) {
        ManagedObjectSerializer.logError("GD_DB_GET_NAMES_EXCEPTION", ex);
      }
    }
    return records;
  }

  /**
   * Fetches a list of configuration records, sorted and optionally filtered on
   * optional constraints.
   *
   * @param  query  configuration query
   *
   * @return  array of configuration records meeting the specified criteria
   *
   * @throws  DatabaseException  if an error occurs reading from the database
   */
  static final ConfigurationRecord[] query(
    final ConfigurationQuery query)
    throws DatabaseException
  {
    final DatabasePolicy policy = query.getPolicy();
    try {
      return
        DatabaseManager.getInstance().execute(
                                            policy,
                                            connection ->
                                              queryRows(
                                                      query,
                                                      policy,
                                                      connection).toArray(
                                                new ConfigurationRecord[0]),
                                            true,
                                            ProcessState.DEFAULT);
    } catch (Exception ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    }
  }

  /**
   * Query rows.
   *
   * @param  query  the query
   * @param  policy  the policy
   * @param  connection  the connection
   *
   * @return  the list
   *
   * @throws  SQLException  the SQL exception
   */
  private static List<ConfigurationRecord> queryRows(
    final ConfigurationQuery query,
    final DatabasePolicy policy,
    final Connection connection)
    throws SQLException
  {
    final List<ConfigurationRecord> list = new ArrayList<>();
    // buildSearchSql appends parameters in the same order it writes the placeholders. The binding
    // loop below relies on that order.
    final List<Object> queryParams = new ArrayList<>();
    try (PreparedStatement stmt =
           connection.prepareStatement(
                 buildSearchSql(query, policy, queryParams))) {
      int index = 0;
      for (Object obj : queryParams) {
        stmt.setObject(++index, obj);
      }
      // Searches are cut off after QUERY_TIMEOUT_SECONDS (30 seconds). The insert and delete
      // statements set no timeout.
      stmt.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          final ConfigurationRecord record =
            new ConfigurationRecord();
          int columnIndex = 0;
          // Column positions follow the SELECT list in buildSearchSql: id, name, version, type,
          // domain, machine, model, publisher, created.
          record.setId(rs.getString(++columnIndex).trim());
          record.setName(rs.getString(++columnIndex).trim());
          // Version is the one column trimmed to null, so a blank stored version reads back as
          // null.
          record.setVersion(StringUtils.trimToNull(rs.getString(++columnIndex)));
          record.setType(rs.getString(++columnIndex).trim());
          record.setDomain(rs.getString(++columnIndex).trim());
          record.setMachine(rs.getString(++columnIndex).trim());
          record.setModel(rs.getString(++columnIndex).trim());
          record.setPublisher(rs.getString(++columnIndex).trim());
          // The created timestamp is kept as epoch milliseconds.
          record.setCreated(rs.getTimestamp(++columnIndex).getTime());
          list.add(record);
        }
      }
    }
    return list;
  }

  /**
   * Builds a SQL statement performing the specified query on the specified
   * configuration database.
   *
   * @param  query  configuration query
   * @param  policy  database policy
   * @param  queryParams  list into which query parameters will be added
   *
   * @return  SQL statement string
   */
  private static String buildSearchSql(
    final ConfigurationQuery query,
    final DatabasePolicy policy,
    final List<Object> queryParams)
  {
    final StringBuilder sb = new StringBuilder();

    sb.append("SELECT c.id,c.name,c.version,c.type,c.domain,c.machine,");
    sb.append("c.model,c.publisher,c.created");
    // FROM
    sb.append(" FROM ").append(qualifyName(policy, TABLE_CONFIGURATION));
    sb.append(" c");
    // INNER JOIN
    final String policyName = query.getPolicyName();
    // Each join is added under the same isBlank test as its WHERE condition below, so an alias is
    // never referenced without its join. Being an inner join, it also drops configurations that
    // have no row in that link table.
    if (!StringUtils.isBlank(policyName)) {
      sb.append(" INNER JOIN ").append(qualifyName(
        policy,
        TABLE_CONFIGURATION_POLICY));
      sb.append(" p ON c.id=p.id");
    }
    final String agentName = query.getAgentName();
    if (!StringUtils.isBlank(agentName)) {
      sb.append(" INNER JOIN ").append(qualifyName(
        policy,
        TABLE_CONFIGURATION_AGENT));
      sb.append(" a ON c.id=a.id");
    }
    final String groupName = query.getGroupName();
    if (!StringUtils.isBlank(groupName)) {
      sb.append(" INNER JOIN ").append(qualifyName(
        policy,
        TABLE_CONFIGURATION_AGENT_GROUP));
      sb.append(" g ON c.id=g.id");
    }
    // WHERE
    sb.append(" WHERE (");
    final String[] types = query.getTypes();
    if ((types != null) && (types.length > 0)) {
      for (int i = 0; i < types.length; i++) {
        if (i > 0) {
          sb.append(" OR ");
        }
        sb.append("c.type = ?");
        queryParams.add(types[i]);
      }
    } else {
      // No target types specified, select all types except fsx
      sb.append("c.type <> ?");
      // With no types given, every type except "fsx" is selected, so "fsx" records only appear
      // when asked for by type.
      queryParams.add("fsx");
    }
    sb.append(")");
    if (!StringUtils.isBlank(policyName)) {
      sb.append(" AND p.name = ?");
      queryParams.add(policyName);
    }
    final String machine = query.getMachineName();
    if (!StringUtils.isBlank(machine)) {
      sb.append(" AND c.machine = ?");
      queryParams.add(machine);
    }
    if (!StringUtils.isBlank(agentName)) {
      sb.append(" AND a.name = ?");
      queryParams.add(agentName);
    }
    if (!StringUtils.isBlank(groupName)) {
      sb.append(" AND g.name = ?");
      queryParams.add(groupName);
    }
    // ORDER BY
    sb.append(" ORDER BY c.").append(query.getSortBy().getRowName());
    if (SortOrder.DESCENDING == query.getSortOrder()) {
      sb.append(" DESC");
    }
    return sb.toString();
  }

  /**
   * Returns the data of the managed object with the specified ID.
   *
   * @param  id  managed object ID of data to read
   *
   * @return  binary data of managed object
   *
   * @throws  DatabaseException  if an error occurs reading from the database
   */
  public static final byte[] getData(final long id)
    throws DatabaseException
  {
    final DatabasePolicy policy =
      SystemManager.getConfigurationDatabasePolicy();
    // A null return means no policy is configured, or that no row has this id.
    byte[] data = null;

    if (policy != null) {
      data = queryData(policy, id);
    }
    return data;
  }

  /**
   * Returns the ID of the configuration with the specified name.
   *
   * @param name name of configuration to match
   *
   * @return configuration ID or -1 if no configuration exists
   *
   * @throws DatabaseException on database errors
   */
  public static final long getIdByName(final String name)
    throws DatabaseException
  {
    final DatabasePolicy policy =
      SystemManager.getConfigurationDatabasePolicy();
    // -1 is returned both when no policy is configured and when no row matches.
    long id = -1;
    if (policy != null) {
      id = queryIdByName(policy, name);
    }
    return id;
  }

  /**
   * Returns the data of the specified configuration record.
   *
   * @param  policy  database policy for the database connection
   * @param  id  managed object ID of data to read
   *
   * @return  binary data of managed object
   *
   * @throws  DatabaseException  if an error occurs reading from the database
   */
  static final byte[] queryData(
    final DatabasePolicy policy,
    final long id)
    throws DatabaseException
  {
    final String sql = dataSql(policy);
    final DatabaseType type = policy.getDatabaseType();
    // The database type is passed so the blob in column 1 is read according to the policy's
    // database type.
    return
      queryValue(
        policy,
        sql,
        stmt -> stmt.setLong(1, id),
        rs -> BlobReader.readBytes(rs, 1, type));
  }

  /**
   * Query id by name.
   *
   * @param  policy  the policy
   * @param  name  the name
   *
   * @return  the configuration ID or -1 if none matches
   *
   * @throws  DatabaseException  the database exception
   */
  static final long queryIdByName(
    final DatabasePolicy policy,
    final String name)
    throws DatabaseException
  {
    final String sql = idByNameSql(policy);
    final Long id =
      queryValue(
        policy,
        sql,
        stmt -> stmt.setString(1, name),
      rs -> rs.getLong(1));
    // A null result (no row with this name) maps to -1. If several rows share the name, the id
    // from the last row read is returned.
    return id == null ? -1 : id;
  }

  /**
   * Query and return the value of an object obtained from the user-provided
   * result set reader.
   *
   * @param  <T>  result value type
   * @param  policy  database policy
   * @param  sql  query statement
   * @param  stmtInit  callback that sets query parameters
   * @param  rsProcessor  callback that returns query object(s)
   *
   * @return  value of retrieved object
   *
   * @throws  DatabaseException  if an error occurs reading from the database
   */
  private static final <T> T queryValue(
    final DatabasePolicy policy,
    final String sql,
    final SqlConsumer<PreparedStatement, SQLException> stmtInit,
    final ScriptCompiler<ResultSet, T, SQLException> rsProcessor)
    throws DatabaseException
  {
    try {
      return DatabaseManager.getInstance().execute(
                                             policy,
        connection -> runQuery(
                               sql,
                               stmtInit,
                               rsProcessor,
                               connection),
                                             true,
                                             ProcessState.DEFAULT);
    } catch (Exception ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    }
  }

  /**
   * Run query.
   *
   * @param  <T>  result value type
   * @param  sql  query statement
   * @param  stmtInit  callback that sets query parameters
   * @param  rsProcessor  callback that returns query object(s)
   * @param  connection  the connection
   *
   * @return  the value read from the last row, or null if there are no rows
   *
   * @throws  SQLException  the SQL exception
   */
  private static <T> T runQuery(
    final String sql,
    final SqlConsumer<PreparedStatement, SQLException> stmtInit,
    final ScriptCompiler<ResultSet, T, SQLException> rsProcessor,
    final Connection connection)
    throws SQLException
  {
    T value = null;
    try (PreparedStatement stmt = connection.prepareStatement(sql)) {
      stmt.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
      stmtInit.accept(stmt);
      try (ResultSet rs = stmt.executeQuery()) {
        // Every row is read and only the last one is kept. With no rows the result stays null.
        while (rs.next()) {
          value = rsProcessor.compile(rs);
        }
      }
    }
    return value;
  }

  /**
   * Returns a list of the unique system names from the list of configurations.
   * @return returns an array of the system names
   */
  public static final String[] getMachines()
  {
    final DatabasePolicy policy =
      SystemManager.getConfigurationDatabasePolicy();
    // The result is empty when no policy is configured or the query fails. Failures are only
    // logged.
    String[] machines = new String[0];
    if (policy != null) {
      try {
        machines = queryMachines(policy);
      } catch (DatabaseException ex) {
        ManagedObjectSerializer.logError("GD_DB_GET_NAMES_EXCEPTION", ex);
      }
    }
    return machines;
  }

  /**
   * Returns a list of the unique machine names from the list of configurations
   * in the specified database.
   *
   * @param policy Database policy.
   *
   * @return An array of machine names without duplication.
   *
   * @throws DatabaseException database error
   */
  static final String[] queryMachines(final DatabasePolicy policy)
    throws DatabaseException
  {
    try {
      return DatabaseManager.getInstance().execute(
                                          policy,
          connection -> selectMachines(
                               policy,
                               connection).toArray(new String[0]),
                                          true,
                                          ProcessState.DEFAULT);
    } catch (Exception ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    }
  }

  /**
   * Select machines.
   *
   * @param  policy  the policy
   * @param  connection  the connection
   *
   * @return  the list
   *
   * @throws  SQLException  the SQL exception
   */
  private static List<String> selectMachines(
    final DatabasePolicy policy,
    final Connection connection)
    throws SQLException
  {
    final List<String> machines = new ArrayList<>();
    final String sql =
      "SELECT DISTINCT machine FROM " +
        qualifyName(policy, TABLE_CONFIGURATION);

    try (PreparedStatement stmt = connection.prepareStatement(sql)) {
      stmt.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          // Machine names are trimmed after DISTINCT is applied, so padded variants are not merged
          // by this code.
          machines.add(rs.getString(1).trim());
        }
      }
    }
    return machines;
  }

  /**
   * Data sql.
   *
   * @param  policy  the policy
   *
   * @return  the string
   */
  private static final String dataSql(
    final DatabasePolicy policy)
  {
    return
      "SELECT data FROM " + qualifyName(policy, TABLE_CONFIGURATION) +
        " WHERE id=?";
  }

  /**
   * Id by name sql.
   *
   * @param  policy  the policy
   *
   * @return  the string
   */
  private static final String idByNameSql(
    final DatabasePolicy policy)
  {
    return
      "SELECT id FROM " + qualifyName(policy, TABLE_CONFIGURATION) +
        " WHERE name=?";
  }
}
