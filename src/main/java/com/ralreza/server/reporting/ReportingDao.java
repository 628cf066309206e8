package com.ralreza.server.reporting;

import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabaseObject;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseSession;
import com.ralreza.server.database.DatabaseType;
import com.ralreza.server.database.StatementRunner;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.util.sql.BlobReader;
import com.ralreza.util.DatabaseUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * This is the main data access object for reporting information.
 */
public final class ReportingDao extends StatementRunner implements DatabaseSession {
   /**
    * Text values are passed through StringUtils.abbreviate with these limits before binding, so
    * that they fit the reporting columns.
    */
   private static final int MAX_POLICY_NAME_LENGTH = 80;

   private static final int MAX_SERVICE_NAME_LENGTH = 80;

   private static final int MAX_PORT_NAME_LENGTH = 80;

   private static final int MAX_OPERATION_NAME_LENGTH = 80;

   private static final int MAX_PROJECT_NAME_LENGTH = 80;

   private static final int MAX_USER_NAME_LENGTH = 80;

   private static final int MAX_TAG_NAME_LENGTH = 80;

   private static final int MAX_DISPLAY_NAME_LENGTH = 80;

   private static final int MAX_IP_ADDRESS_LENGTH = 16; // "xxx.xxx.xxx.xxx"

   private static final int MAX_REQUEST_TAG_LENGTH = 80;

   /**
    * Construct a new <tt>ReportingDao</tt> instance
    */
   public ReportingDao() {
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralreza.server.database.DatabaseSession#insert(com.ralreza.server.database.DatabaseObject,
    * com.ralreza.server.listener.ProcessState) {@inheritDoc}
    */
   @Override
   public final void insert(final DatabaseObject object, final ProcessState processState) throws ReportingException {
      // The cast is outside the try, so a non-ReportRecord object fails with ClassCastException
      // rather than ReportingException.
      final ReportRecord m = (ReportRecord) object;
      final DatabasePolicy policy = m.getDatabasePolicy();
      try {
         // The empty list selects the single-record path, which also stores the request and
         // response documents.
         DatabaseManager.getInstance().execute(
            policy,
            connection -> insertRecords(m, Collections.emptyList(), policy, connection),
            true,
            processState);
      } catch (final Throwable e) {
         // Every failure, including errors, is logged and rethrown as ReportingException with the
         // original as its cause.
         LOG.warning("RM_INSERT_EXCEPTION", e);
         throw new ReportingException(ResourceBundleWrapper.LOGGING.getString("RM_INSERT_EXCEPTION"), e);
      }
   }

   /**
    * Insert a list of records which all share the database policy of the first one.
    * 
    * @param records The records to be inserted; must not be null or empty.
    * @throws ReportingException When the records cannot be inserted.
    */
   public void insertBatch(final List<ReportRecord> records) throws ReportingException {
      // Since all the records are going to the same DB, we just have to take the first one.
      Objects.requireNonNull(records);
      // An empty list throws IndexOutOfBoundsException here, outside the try, so that exception is
      // not wrapped. The first record only supplies the policy and the meta row. It is inserted
      // with the rest of the list, not twice.
      final ReportRecord m = records.get(0);
      Objects.requireNonNull(m);
      final DatabasePolicy policy = m.getDatabasePolicy();

      try {
         // Every record gets the meta ID resolved from the first record. Records whose project,
         // service, port or operation differ are therefore filed under the first record's meta
         // row.
         DatabaseManager.getInstance().execute(
            policy,
            connection -> insertRecords(m, records, policy, connection),
            true,
            ProcessState.DEFAULT);
      } catch (final Throwable e) {
         LOG.warning("RM_INSERT_EXCEPTION", e);
         throw new ReportingException(ResourceBundleWrapper.LOGGING.getString("RM_INSERT_EXCEPTION"), e);
      }
   }

   /**
    * Insert a list of records record into the database.
    * 
    * @param m The record to be inserted.
    * @param records A list of additional records to be inserted (may be empty; cannot be null)
    * @param policy The database policy.
    * @param connection A database connection
    * @return The row id of the meta-data for this report.
    * @throws ReportingException When metadata columns cannot be obtained.
    * @throws SQLException When database level exceptions occur.
    */
   private long insertRecords(final ReportRecord m, final List<ReportRecord> records, final DatabasePolicy policy,
         final Connection connection) throws ReportingException,
         SQLException {
      // Meta resolution must come first. On an insert conflict it rolls the connection back, which
      // would discard any stats rows already written on this connection.
      final long metaId = resolveMetaId(m, connection, policy);
      if (records.isEmpty()) {
         // One stats row plus its request and response documents.
         insertStats(m, connection, metaId, policy);
      } else {
         // Batched records get stats rows only. No request or response documents are written for
         // them.
         insertStatsBatch(records, connection, metaId, policy);
      }
      return metaId;
   }

   /**
    * Insert the request and response documents.
    * 
    * @param m The <code>ReportRecord</code> assigned to this report.
    * @param policy The <code>DatabasePolicy</code> in use.
    * @param connection A connection to the database into which the record is to be inserted.
    * @param metaId The generated row key of the stats row for this report.
    * @throws SQLException Reporting exception due to database issues.
    */
   private void insertDocument(final ReportRecord m, final DatabasePolicy policy, final Connection connection,
         final long metaId) throws SQLException {
      // Insert the request/response bytes into the document table.
      try (PreparedStatement docStmt = connection.prepareStatement("INSERT INTO "
            + qualifyName(policy, "REPORTDOC") + " (AUTOID, REQUEST, RESPONSE) VALUES (?, ?, ?)")) {
         final byte[] request = m.getRequestBytes();
         final byte[] response = m.getResponseBytes();
         // Only store if both components exist.
         if ((request != null) && (response != null)) {
            // The metaId argument here is the stats row's generated AUTOID passed from
            // insertStats, not the meta table key.
            BlobReader.INSTANCE.bindParameters(docStmt, metaId, request, response);
            docStmt.execute();
         }
      }
   }
   
   /**
    * Insert a <code>ReportRecord</code> into the database.
    * 
    * @param m The record to be inserted.
    * @param policy The database policy.
    * @param metaId The row number of the meta information.
    * @param connection A <code>Connection</code> object managed locally.
    * @throws SQLException When database level exceptions occur.
    */
   private void insertStats(final ReportRecord m, final Connection connection, final long metaId,
         final DatabasePolicy policy) throws SQLException {
      final String sql = buildStatsInsertSql(policy);
      final String autoIdColumn = normalizeName(policy.getDatabaseType(), "AUTOID");
      long id = -1L;
      // The stats row key is requested by column name. That name is normalized for the database
      // type before it is handed to the driver.
      try (PreparedStatement dbo = connection.prepareStatement(sql, new String[] { autoIdColumn })) {
         bindStatsParams(m, metaId, dbo);
         dbo.execute();
         try (ResultSet rs = dbo.getGeneratedKeys()) {
            if (rs.next()) {
               id = rs.getLong(1);
            }
         }
      }
      // -1 means the driver returned no generated key. Without a key the document row could not be
      // linked, so the insert fails here.
      if (id == -1L) {
         throw new NullPointerException(ResourceBundleWrapper.LOGGING.getString("RM_NULL_ID"));
      }
      // This must run after the stats insert, because the document row is keyed by that row's
      // generated AUTOID.
      insertDocument(m, policy, connection, id);
   }

   /**
    * Insert a list of <code>ReportRecord</code> instances into the database.
    * 
    * @param records The records to be inserted.
    * @param connection A connection to the database into which the records are to be inserted.
    * @param metaId The row key for the meta-data associated with these records.
    * @throws SQLException Reporting exception due to database issues.
    */
   private void insertStatsBatch(final List<ReportRecord> records, final Connection connection, final long metaId,
         final DatabasePolicy policy) throws SQLException {
      final String sql = buildStatsInsertSql(policy);
      // No generated keys are requested, since batched rows get no document.
      try (PreparedStatement statement = connection.prepareStatement(sql)) {
         for (final ReportRecord record : records) {
            bindStatsParams(record, metaId, statement);
            statement.addBatch();
         }
         statement.executeBatch();
      }
   }

   /**
    * Bind the values of the given record to the parameters of the stats insert statement.
    * 
    * @param m The record whose values are bound.
    * @param metaId The row key for the meta-data associated with the record.
    * @param dbo The prepared stats insert statement.
    * @throws SQLException When a parameter cannot be set.
    */
   private void bindStatsParams(final ReportRecord m, final long metaId, final PreparedStatement dbo) throws SQLException {
      // Parameter order must match the column list in buildStatsInsertSql: ID, REQUESTTIME,
      // SOURCEIP, SOURCEPORT, SOURCEUSER, REQUESTLENGTH, RESPONSESTATUS, RESPONSELENGTH,
      // RESPONSEPROCTIME.
      int colNum = 0;
      // The stats table's ID column holds the meta row key, which acts as the foreign key to
      // REPORTMETA.
      dbo.setLong(++colNum, metaId);
      dbo.setLong(++colNum, m.getRequestTime());
      dbo.setString(++colNum, StringUtils.abbreviate(MAX_IP_ADDRESS_LENGTH, m.getSourceIp()));
      dbo.setInt(++colNum, m.getSourcePort());
      dbo.setString(++colNum, StringUtils.abbreviate(MAX_USER_NAME_LENGTH, m.getSourceUser()));
      dbo.setLong(++colNum, m.getRequestLength());
      dbo.setInt(++colNum, m.getResponseStatus());
      dbo.setLong(++colNum, m.getResponseLength());
      dbo.setLong(++colNum, m.getResponseProcTime());
   }

   /**
    * There is a "meta-information" table in the database which contains information that is repeated in every row of
    * the reporting table. To save space, that information is fetched and saved in the meta table and replaced in the
    * reporting table by a foreign key reference. This method looks for a row that matches all the meta data in the
    * given <code>ReportRecord</code> and, if one doesn't exist, creates it.
    * 
    * @param m The reporting record whose meta data is to be resolved.
    * @param connection A connection to the database.
    * @param policy The database policy being used.
    * @return The row key to be used as a foreign key reference in the main stats table.
    * @throws ReportingException When the meta-info row can neither be found nor inserted.
    */
   public long resolveMetaId(final ReportRecord m, final Connection connection, final DatabasePolicy policy)
         throws ReportingException {
      if (LOG.isFineEnabled()) {
         LOG.fine("RM_OBTAINING_META_ID");
      }
      // Find the meta ID for this record.
      final String sql = buildMetaSelectSql(m, policy);
      final List<Object> sqlParams = buildMetaParams(policy, m);
      // The select and insertMeta build the same parameter list, so a row found here is the row
      // insertMeta would create.
      long metaId = queryMetaId(connection, sql, sqlParams);
      if (metaId == -1) {
         // No meta data for this type of record exists yet. Create it.
         if (LOG.isFineEnabled()) {
            LOG.fine("RM_INSERTING_META_ID");
         }
         try {
            metaId = insertMeta(m, connection, policy);
         } catch (final SQLException e) {
            /*
             * This exception may be the result of another thread having simultaneously performed the same insertion
             * caused by a race condition. Try once more...
             */
            DatabaseUtils.rollbackQuietly(connection);
            // The rollback above clears the failed insert before the lookup is repeated. The
            // original SQLException is reported only when this second lookup also finds no row.
            metaId = queryMetaId(connection, sql, sqlParams);
            if (metaId == -1) {
               // This must have been something else
               LOG.warning("RM_META_EXCEPTION", e);
               throw new ReportingException(ResourceBundleWrapper.LOGGING.getString("RM_META_EXCEPTION"), e);
            }
         }
      }
      return metaId;
   }

   /**
    * Execute the select statement for the Meta ID table. This is a helper function for 
    * {@link #resolveMetaId(ReportRecord, Connection, DatabasePolicy)}
    * 
    * @param connection A database connection; may be shared.
    * @param sql The SQL select statement to execute.
    * @param sqlParams A <code>List</code> of positional parameters.
    * @return The meta table Id if the query succeeded, or -1 if no meta table row has been inserted yet. 
    * @throws ReportingException When a general SQL exception occurs.
    */
   private long queryMetaId(final Connection connection, final String sql, final List<Object> sqlParams)
         throws ReportingException {
      try (
            PreparedStatement dbo = connection.prepareStatement(sql);) {
         BlobReader.INSTANCE.bindParameters(dbo, sqlParams.toArray());
         try (ResultSet rs = dbo.executeQuery();) {
            if (rs.next()) {
               // Only the first matching row is used. If several rows match, which one is returned
               // depends on the database's row order.
               return rs.getLong(1);
            }
         }
      } catch (final SQLException e) {
         final String msg = ResourceBundleWrapper.LOGGING.getString("RM_SELECT_EXCEPTION");
         LOG.warning("RM_SELECT_EXCEPTION", e);
         throw new ReportingException(msg, e);
      }

      // -1 marks "no row", which relies on generated IDs never being -1.
      return -1;
   }

   /**
    * Inserts a <code>ReportRecord</code> row into the meta table.
    * 
    * @param m The <code>ReportRecord</code> that generated this report.
    * @param connection A managed connection.
    * @param policy The <code>DatabasePolicy</code> in use.
    * @return The row key for the newly reported metadata, or -1 if no key was generated.
    * @throws SQLException Reporting exception which has occurred.
    */
   private static final long insertMeta(final ReportRecord m, final Connection connection, final DatabasePolicy policy)
         throws SQLException {
      // Create a new meta object for this record.
      final List<Object> sqlParams = buildMetaParams(policy, m);
      final String sql = buildMetaInsertSql(m, policy);
      // Need to execute our own prepare statement to get the generated keys
      final String idColumn = normalizeName(policy.getDatabaseType(), "ID");
      // The finally block closes the statement on every exit, including the early return of -1.
      final PreparedStatement dbo = connection.prepareStatement(sql, new String[] { idColumn });
      try {
         BlobReader.INSTANCE.bindParameters(dbo, sqlParams.toArray());
         dbo.executeUpdate();

         // Closing the statement also closes its result set.
         final ResultSet rs = dbo.getGeneratedKeys();
         if (!rs.next()) {
            // The driver produced no generated key.
            return -1;
         }
         return rs.getLong(1);
      } finally {
         dbo.close();
      }
   }

   /**
    * Build a <code>ReportRecord</code> from the given parameters and queue it with the reporting manager for writing,
    * if reporting is enabled.
    * 
    * @param policy The database policy the record is written with.
    * @param processState All the information about the operation that was executed.
    * @param processTime The amount of time this request took to process.
    * @param requestBytes The request content, may be null.
    * @param responseBytes The response content, may be null.
    * @throws ReportingException Reporting exception which has occurred.
    */
   final void submitRecord(final DatabasePolicy policy, final ProcessState processState, final long processTime,
         final byte[] requestBytes, final byte[] responseBytes) throws ReportingException {
      final ReportingManager ldm = ReportingManager.getInstance();
      // When reporting is disabled, nothing is built or queued and the call has no effect.
      if (ldm.isReportingEnabled()) {
         final ReportRecord m = new ReportRecord();
         fillBasicFields(processState, m);
         // Lengths come from the arrays here, whether or not the documents themselves are kept
         // below.
         fillRecord(processState, m, processTime, processState.getHttpStatus(), requestBytes, responseBytes);

         m.setServerPolicy(policy.getReferenceName());
         m.setProcessor(this);

         // Fill in the source IP, status code and user.
         m.setSourceIp(processState.getClientHost());
         m.setResponseStatus(processState.getStatusCode());
         m.setSourceUser(processState.getUsername());

         // The port is taken from the network policy, which may be null.
         final AbstractNetworkPolicy listenerPolicy = processState.getListenerPolicy();
         // A null listener policy, virtual directory or operation node is stored as an empty
         // string. The operation value decides whether the meta lookup includes the operation and
         // tag columns.
         m.setWsdlPort(listenerPolicy == null ? "" : listenerPolicy.getDisplayName());

         // service -- OK, this one is a bit odd-ball.  What you serve is the "service name"
         final Node service = processState.getVirtualDirectoryNode();
         m.setWsdlService(service == null ? "" : service.getDisplayName());

         // where you go to get it is more like an operation.
         final Node operation = processState.getOperationNode();
         m.setWsdlOperation(operation == null ? "" : operation.getDisplayName());
         // The project is filled in by fillNodeNames.
         if (isSaveRequestResponse()) {
            // The reporting config is read on each call, so a config change applies to the next
            // submitted record.
            m.setRequestBytes(requestBytes);
            m.setResponseBytes(responseBytes);
         }
         ldm.queueJob(m, processState);
      }
   }

   /**
    * Fill in the length, node name, buffer size and processing time fields of the record.
    * 
    * @param processState The <code>ProcessState</code> of this request/response pair.
    * @param m The object instance that will be used to report this object.
    * @param proctime The processing time for this record.
    * @param size The buffer size of this request.
    * @param request The request content, may be null.
    * @param response The response content, may be null.
    */
   private static final void fillRecord(final ProcessState processState, final ReportRecord m, final long proctime,
         final int size, final byte[] request, final byte[] response) {
      final Node child = processState.getNode();
      m.setRequestLength(request == null ? 0 : request.length);
      m.setResponseLength(response == null ? 0 : response.length);
      String nodeName = "";
      // we want to avoid _Echo referencing _Echo or GetInfo referencing GetInfo
      final Node tagNode = (child == processState.getParentNode()) ? null : child;

      // The check above compares identity, not names. tagNode is null only when the node is the
      // same object as its parent, and then no node name is set.
      if (tagNode != null) {
         nodeName = tagNode.getDisplayName();
      }
      // don't duplicate payload and node names
      nodeName = nodeName.equals(m.getRequestTagName()) ? "" : nodeName;
      // A node name equal to the request tag name is stored as empty. For example, node "GetQuote"
      // with request tag "GetQuote" gives "".
      m.setNodeName(nodeName);
      m.setBufferSize(size);
      m.setResponseProcTime(proctime);
   }

   /**
    * Fill in basic record reporting fields.
    * 
    * @param processState The <code>ProcessState</code> of this request/response pair.
    * @param m The object instance that will be used to report this object.
    */
   private static final void fillBasicFields(final ProcessState processState, final ReportRecord m) {
      m.setRequestTime(processState.getReceivedTime());
      // The operation name is only taken from the node for deferred processing.
      String action = "";
      // Outside deferred processing the operation name is always empty.
      if (processState.isDeferred()) {
         final Node result = processState.getNode();
         action = result == null ? "" : result.getDisplayName();
      }
      m.setOperationName(action);
      // Fill in the service and project names.
      fillNodeNames(processState, m);
   }

   /**
    * Examine the path used by the currently-executing request in order to fill in virtual service and project names.
    * 
    * @param processState A <code>ProcessState</code> context object representing the running request.
    * @param m The <code>ReportRecord</code> object to be updated.
    */
   private static void fillNodeNames(final ProcessState processState, final ReportRecord m) {
      final NamespaceManager namespaceManager = NamespaceManager.getInstance();
      final FSVirtualDirectoryNode locator = processState.getVirtualDirectoryNode();
      String serviceName = "";
      String projectName = "";
      try {
         // Both names are assigned only after both lookups succeed. If the project lookup throws,
         // the service name is left empty too.
         final Node service = namespaceManager.getParent(locator);
         final Node project = namespaceManager.getProjectOf(service);
         serviceName = service.getDisplayName();
         projectName = project.getDisplayName();
      } catch (final UnboundNodeException e) {
         // Fall back to the project node of the request, if any.
         LOG.warning("RM_NODE_NOT_FOUND", e);
         // On this fallback the service name stays empty. The project name comes from the
         // request's project node, or stays empty if there is none.
         final Node project = processState.getProjectNode();
         if (project != null) {
            projectName = project.getDisplayName();
         }
      }
      m.setVirtualServiceName(serviceName);
      m.setWsdlProject(projectName);
   }

   /**
    * Returns the SQL statement to be used for inserting into main stats table.
    * 
    * @param policy The <code>DatabasePolicy</code> to use when building the list.
    * @return A SQL statement string.
    */
   private static final String buildStatsInsertSql(final DatabasePolicy policy) {
      // Nine placeholders, in the order bound by bindStatsParams.
      return "INSERT INTO " + qualifyName(policy, "REPORTSTATS") + " ("
            + "ID, REQUESTTIME, SOURCEIP, " + "SOURCEPORT, SOURCEUSER, REQUESTLENGTH, "
            + "RESPONSESTATUS, RESPONSELENGTH, RESPONSEPROCTIME) " + "VALUES ("
            + "?, ?, ?, ?, ?, ?, ?, ?, ?)";
   }

   /**
    * Returns the SQL statement to select the meta data ID from the database table using the given information as
    * search criteria.
    * 
    * @param m The <code>ReportRecord</code> to query for meta table Id
    * @param policy The <code>DatabasePolicy</code> to use when building the list.
    * @return A SQL statement string.
    */
   private static final String buildMetaSelectSql(final ReportRecord m, final DatabasePolicy policy) {
      final StringBuilder builder = new StringBuilder();
      builder.append("SELECT ID FROM " + qualifyName(policy, "REPORTMETA")
            + " WHERE SYSTEMNAME=? AND SERVERPOLICY=? AND WSDLPROJECT=? AND " + "WSDLSERVICE=? AND WSDLPORT=?");
      // This condition must match buildMetaParams and buildMetaInsertSql. All three add the three
      // operation columns under the same test, giving 5 or 8 parameters.
      final boolean hasAction = !StringUtils.isEmpty(m.getWsdlOperation());
      // Without an operation, the lookup matches on the first five columns only. Any row with
      // those values qualifies, whatever its operation and tag columns hold.
      if (hasAction) {
         builder.append(" AND WSDLOPERATION=? AND " + "REQUESTTAGNAME=? AND RESPONSETAGNAME=?");
      }

      return builder.toString();
   }

   /**
    * Build the list of parameter values to be used for select or insert operations.
    * 
    * @param policy The <code>DatabasePolicy</code> to use when building the list.
    * @param m The <code>ReportRecord</code> from which to extract parameter values.
    * @return A <code>List</code> of parameter values.
    */
   private static final List<Object> buildMetaParams(final DatabasePolicy policy, final ReportRecord m) {
      final List<Object> sqlParams = new ArrayList<Object>();
      final String serverPolicy = m.getServerPolicy();
      final DatabaseType dtype = policy.getDatabaseType();

      // Order must follow the WHERE clause and the insert column list: system, policy, project,
      // service, port, then operation, request tag, response tag. The system name uses the
      // service-name width.
      sqlParams.add(StringUtils.abbreviate(MAX_SERVICE_NAME_LENGTH, SystemUtil.getSystemName()));
      sqlParams.add(StringUtils.abbreviate(MAX_POLICY_NAME_LENGTH, serverPolicy));
      sqlParams.add(StringUtils.abbreviate(MAX_PROJECT_NAME_LENGTH, emptyToDash(dtype, m.getWsdlProject())));
      sqlParams.add(StringUtils.abbreviate(MAX_SERVICE_NAME_LENGTH, emptyToDash(dtype, m.getWsdlService())));
      sqlParams.add(StringUtils.abbreviate(MAX_PORT_NAME_LENGTH, emptyToDash(dtype, m.getWsdlPort())));

      final String action = m.getWsdlOperation();
      final boolean hasAction = !StringUtils.isEmpty(action);
      if (hasAction) {
         sqlParams.add(StringUtils.abbreviate(MAX_OPERATION_NAME_LENGTH, action));
         sqlParams.add(emptyToDash(dtype, StringUtils.abbreviate(MAX_TAG_NAME_LENGTH, m.getRequestTagName())));
         sqlParams.add(emptyToDash(dtype, StringUtils.abbreviate(MAX_TAG_NAME_LENGTH, m.getResponseTagName())));
      }
      return sqlParams;
   }

   /**
    * Returns the SQL statement to be used for inserting into meta-information table.
    * 
    * @param m The <code>ReportRecord</code> whose operation decides which columns are inserted.
    * @param policy The <code>DatabasePolicy</code> to use when building the list.
    * @return A SQL statement string.
    */
   private static final String buildMetaInsertSql(final ReportRecord m, final DatabasePolicy policy) {
      final StringBuilder builder = new StringBuilder();
      builder.append("INSERT INTO " + qualifyName(policy, "REPORTMETA")
            + "(SYSTEMNAME, SERVERPOLICY, WSDLPROJECT, WSDLSERVICE, WSDLPORT");

      final boolean hasAction = !StringUtils.isEmpty(m.getWsdlOperation());
      if (hasAction) {
         builder.append(", WSDLOPERATION, REQUESTTAGNAME, RESPONSETAGNAME");
      }

      // The placeholder count must equal the column count above: 5, or 8 with an operation.
      builder.append(") VALUES (" + "?, " + "?, " + "?, " + "?, " + "?");

      if (hasAction) {
         builder.append(", " + "?, " + "?, " + "?");
      }
      builder.append(")");

      return builder.toString();
   }

   /**
    * Returns true if request and response documents should be saved to the reporting database.
    * 
    * @return Whether request and response documents should be saved to the reporting database.
    */
   private static final boolean isSaveRequestResponse() {
      // Looked up on every call rather than cached.
      return ReportingManager.getInstance().getReportingConfig().isSaveRequestResponse();
   }

}
