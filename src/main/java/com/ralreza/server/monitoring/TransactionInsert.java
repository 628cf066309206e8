/*
 * Inserts one transaction as a row of the Transactions table. The latencies, sizes, response
 * codes, session and identity outcome come from a TransactionRecord, and ten ids are supplied
 * separately. A TransactionBuilder collects the record and the ids through chained with-calls.
 * build passes the builder to the constructor, which copies every field, and bindParameters then
 * fills the 26 placeholders in the column order of the SQL text.
 */
package com.ralreza.server.monitoring;

import com.ralreza.server.database.StatementRequest;
import com.ralreza.util.DatabaseUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class TransactionInsert extends StatementRequest {
    /**
     * Only the reference is copied, so later changes to the record object show up when parameters
     * are bound.
     */
    private final TransactionRecord _record;
    /**
     * Ids left unset on the builder stay 0 and are inserted as 0.
     */
    private final int gatewayId;
    private final int srcIpId;
    private final int dstIpId;
    private final int virtualDirId;
    private final int virtualHostId;
    private final int policyId;
    private final int operationId;
    private final int protocolId;
    private final int methodId;
    private final int userId;

    public TransactionInsert(TransactionBuilder builder) {
        // The text has 26 columns and 26 placeholders; bindParameters must follow this order, for
        // example client request latency then client response latency, before the sentry pair.
        super("INSERT INTO Transactions (time, latency_total, " + "latency_client_req, "
            + "latency_client_res, " + "latency_sentry_req, " + "latency_sentry_res, "
            + "latency_server_req, " + "latency_server_res, " + "latency_identity, "
            + "latency_db, " + "req_size, res_size, res_code, res_code_sentry, "
            + "session, identity_success, " + "id_srcip, id_dstip, "
            + "id_virtualdir, id_virtualhost, " + "id_gateway, id_policy, id_operation, "
            + "id_protocol, id_method, id_user) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                true);
        // A null record is accepted here and only fails once bindParameters reads from it.
        this._record = builder.record;
        this.gatewayId = builder.gatewayId;
        this.srcIpId = builder.srcIpId;
        this.dstIpId = builder.dstIpId;
        this.virtualDirId = builder.virtualDirId;
        this.virtualHostId = builder.virtualHostId;
        this.policyId = builder.policyId;
        this.operationId = builder.operationId;
        this.protocolId = builder.protocolId;
        this.methodId = builder.methodId;
        this.userId = builder.userId;
    }

    @Override
    public final void bindParameters(PreparedStatement stmt) throws SQLException {
        int col = 1;
        // Follows the column list: time, then eleven longs from total latency to response size,
        // two int codes, session, the identity flag, and finally the ten ids ending with userId at
        // position 26.
        stmt.setTimestamp(col++, DatabaseUtils.toTimestamp(_record.getTime()));
        stmt.setLong(col++, _record.getTotalLatency());
        stmt.setLong(col++, _record.getClientRequestLatency());
        stmt.setLong(col++, _record.getClientResponseLatency());
        stmt.setLong(col++, _record.getSentryRequestLatency());
        stmt.setLong(col++, _record.getSentryResponseLatency());
        stmt.setLong(col++, _record.getServerRequestLatency());
        stmt.setLong(col++, _record.getServerResponseLatency());
        stmt.setLong(col++, _record.getIdentityLatency());
        stmt.setLong(col++, _record.getDbLatency());
        stmt.setLong(col++, _record.getRequestSize());
        stmt.setLong(col++, _record.getResponseSize());
        stmt.setInt(col++, _record.getResponseCode());
        stmt.setInt(col++, _record.getSentryResponseCode());
        stmt.setString(col++, _record.getSession());
        stmt.setBoolean(col++, _record.isIdentitySuccess());
        stmt.setInt(col++, srcIpId);
        stmt.setInt(col++, dstIpId);
        stmt.setInt(col++, virtualDirId);
        stmt.setInt(col++, virtualHostId);
        stmt.setInt(col++, gatewayId);
        stmt.setInt(col++, policyId);
        stmt.setInt(col++, operationId);
        stmt.setInt(col++, protocolId);
        stmt.setInt(col++, methodId);
        stmt.setInt(col, userId);

    }

    /**
     * An insert returns no rows, so nothing is read.
     */
    @Override
    public final void readResults(ResultSet rs) {
        // do nothing
    }

    /**
     * The gateway id is the only copied value that can be read back after construction.
     */
    public int getGatewayId() {
        return gatewayId;
    }

    /**
     * Mutable: each with-call overwrites one field and returns the same builder, so calls chain
     * and the last value set wins.
     */
    public static class TransactionBuilder {
        private TransactionRecord record;
        private int gatewayId;
        private int srcIpId;
        private int dstIpId;
        private int virtualDirId;
        private int virtualHostId;
        private int policyId;
        private int operationId;
        private int protocolId;
        private int methodId;
        private int userId;

        public TransactionBuilder withRecord(TransactionRecord record) {
            this.record = record;
            return this;
        }

        public TransactionBuilder withGatewayId(int gatewayId) {
            this.gatewayId = gatewayId;
            return this;
        }

        public TransactionBuilder withSrcIpId(int srcIpId) {
            this.srcIpId = srcIpId;
            return this;
        }

        public TransactionBuilder withDstIpId(int dstIpId) {
            this.dstIpId = dstIpId;
            return this;
        }

        public TransactionBuilder withVirtualDirId(int virtualDirId) {
            this.virtualDirId = virtualDirId;
            return this;
        }

        public TransactionBuilder withVirtualHostId(int virtualHostId) {
            this.virtualHostId = virtualHostId;
            return this;
        }

        public TransactionBuilder withPolicyId(int policyId) {
            this.policyId = policyId;
            return this;
        }

        public TransactionBuilder withOperationId(int operationId) {
            this.operationId = operationId;
            return this;
        }

        public TransactionBuilder withProtocolId(int protocolId) {
            this.protocolId = protocolId;
            return this;
        }

        public TransactionBuilder withMethodId(int methodId) {
            this.methodId = methodId;
            return this;
        }

        public TransactionBuilder withUserId(int userId) {
            this.userId = userId;
            return this;
        }

        /**
         * Each build creates a new insert from the builder's current values, so the builder can be
         * changed and built again without affecting earlier inserts, apart from a shared record
         * object.
         */
        public TransactionInsert build() {
            return new TransactionInsert(this);
        }

    }
}
