/*
 * Writes intrusion detection audit records to the audit table of the database each record names.
 * insert takes the record's database policy and hands DatabaseManager a callback that runs
 * insertRecord on a connection for that policy. insertRecord builds one INSERT against the table
 * name qualified for the policy and binds the record's sixteen fields in column order. Any failure
 * in that path reaches the caller as a DatabaseException carrying the localized DATABASE_ERROR
 * message.
 */
package com.ralreza.server.idp.audit;

import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabaseObject;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseSession;
import com.ralreza.server.database.StatementRunner;
import com.ralreza.server.idp.AuditRecord;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Where intrusion detection audit records are written: the audit table of the record's database.
 * It writes each record as one row.
 */
public class AuditInfo extends StatementRunner implements DatabaseSession {
    /**
     * The audit table of a database.
     */
    public static final String AUDIT_TABLE = "idp_audit";

    /**
     * The column names and the "?" placeholders must match insertRecord's setter calls in count
     * and order, sixteen of each. A new column needs a name here, a placeholder and a setter at
     * the same position.
     */
    private static final String COLUMNS = "(created, server_address, message, criterion_value, period, description,"
        + " request_id, client_ip, request_detail, user_name, policy_name, node_name, parent_node_name,"
        + " bound_node_name, current_node_name, target_node_name)"
        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    @Override
    public void insert(DatabaseObject object, ProcessState state) throws DatabaseException {
        // The cast sits outside the try, so a DatabaseObject of another type fails with
        // ClassCastException rather than DatabaseException.
        final AuditRecord record = (AuditRecord) object;
        final DatabasePolicy policy = record.getDatabasePolicy();
        try {
            DatabaseManager.getInstance().execute(policy, connection -> insertRecord(connection, policy, record), true, state);
        } catch (Exception e) {
            // catch (Exception) also turns SQLExceptions thrown by insertRecord and runtime errors
            // from execute into DatabaseException.
            throw new DatabaseException(ResourceBundleWrapper.LOGGING.getString("DATABASE_ERROR"), e);
        }
    }

    private static int insertRecord(Connection connection, DatabasePolicy policy, AuditRecord record) throws SQLException {
        // The table name is concatenated rather than bound because JDBC placeholders can only
        // carry values, not identifiers.
        String sql = "INSERT INTO " + qualifyName(policy, AUDIT_TABLE) + " " + COLUMNS;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            int i = 1;
            statement.setTimestamp(i++, new Timestamp(record.getTimestamp()));
            statement.setString(i++, record.getServerAddress());
            statement.setString(i++, record.getMessage());
            statement.setString(i++, record.getCriterionValue());
            statement.setString(i++, record.getPeriod());
            statement.setString(i++, record.getDescription());
            // A missing request id is stored as SQL NULL; otherwise its toString form is stored.
            statement.setString(i++, record.getRequestId() == null ? null : record.getRequestId().toString());
            statement.setString(i++, record.getClientIp());
            statement.setString(i++, record.getRequestDetail());
            statement.setString(i++, record.getUserName());
            statement.setString(i++, record.getPolicyName());
            statement.setString(i++, record.getNodeName());
            statement.setString(i++, record.getParentNodeName());
            statement.setString(i++, record.getBoundNodeName());
            statement.setString(i++, record.getCurrentNodeName());
            // This is the sixteenth placeholder, so i is not incremented further.
            statement.setString(i, record.getTargetNodeName());
            // Returns the number of rows inserted, as reported by the driver.
            return statement.executeUpdate();
        }
    }
}
