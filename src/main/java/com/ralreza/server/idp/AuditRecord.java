/*
 * Carries one audit row as a database task. The setters fill in the time, server, rule, request
 * and node fields. setInfo stores the AuditInfo and also makes it the task's processor, and
 * setDatabasePolicyName stores the database name as the task's reference name. getMemorySize sizes
 * the record from the length of its text fields.
 */
package com.ralreza.server.idp;

import com.ralreza.server.database.BaseDatabaseTask;
import com.ralreza.server.idp.audit.AuditInfo;
import com.ralreza.util.BinaryDataUnit;

/**
 * The audit of one firing of an intrusion detection rule, written to the audit table of a
 * database: when and where it fired, the rule's value and period, and the request that fired it.
 */
public final class AuditRecord extends BaseDatabaseTask {
    private AuditInfo info;
    private long timestamp;
    /**
     * Integer rather than int, so it can stay null when no request id is set.
     */
    private Integer requestId;
    private String serverAddress;
    private String message;
    private String criterionValue;
    private String period;
    private String description;
    private String clientIp;
    private String requestDetail;
    private String userName;
    private String policyName;
    private String nodeName;
    private String parentNodeName;
    private String boundNodeName;
    private String currentNodeName;
    private String targetNodeName;

    /**
     * Sets where the record is written.
     */
    public void setInfo(AuditInfo info) {
        this.info = info;
        // Setting both here keeps getInfo and the task's processor pointing at the same object.
        setProcessor(info);
    }

    public AuditInfo getInfo() {
        return info;
    }

    /**
     * Sets the database the record is written to.
     */
    public void setDatabasePolicyName(String databasePolicyName) {
        // The task's reference name doubles as the database policy name, so a later
        // setReferenceName call changes the target database too.
        setReferenceName(databasePolicyName);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCriterionValue() {
        return criterionValue;
    }

    public void setCriterionValue(String criterionValue) {
        this.criterionValue = criterionValue;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getRequestDetail() {
        return requestDetail;
    }

    public void setRequestDetail(String requestDetail) {
        this.requestDetail = requestDetail;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getParentNodeName() {
        return parentNodeName;
    }

    public void setParentNodeName(String parentNodeName) {
        this.parentNodeName = parentNodeName;
    }

    public String getBoundNodeName() {
        return boundNodeName;
    }

    public void setBoundNodeName(String boundNodeName) {
        this.boundNodeName = boundNodeName;
    }

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public void setCurrentNodeName(String currentNodeName) {
        this.currentNodeName = currentNodeName;
    }

    public String getTargetNodeName() {
        return targetNodeName;
    }

    public void setTargetNodeName(String targetNodeName) {
        this.targetNodeName = targetNodeName;
    }

    /**
     * @return the memory the record holds, in kilobytes
     */
    @Override
    public long getMemorySize() {
        // A long, so the sum of many long fields cannot overflow.
        long chars = 0;
        // All fourteen text fields count toward the size; a field added to the class is not
        // counted until it is listed here.
        for (String s : new String[] { serverAddress, message, criterionValue, period, description, clientIp, requestDetail,
            userName, policyName, nodeName, parentNodeName, boundNodeName, currentNodeName, targetNodeName }) {
            // lengthOf is given each field in turn, nulls included, so it decides what an unset
            // field counts as.
            chars += lengthOf(s);
        }
        // Each char is counted as two bytes, the size of a Java char, plus DEFAULT_SIZE. For
        // example, 300 chars in all give 600 bytes plus DEFAULT_SIZE, which is then converted to
        // kilobytes.
        return BinaryDataUnit.BYTES.toKilobytes(2 * chars + DEFAULT_SIZE);
    }

    @Override
    public String getSuccessMessageKey() {
        // A message key rather than the text itself.
        return "IDP_AUDIT_RECORD_WRITTEN";
    }
}
