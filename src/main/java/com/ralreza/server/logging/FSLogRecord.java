package com.ralreza.server.logging;

import com.ralreza.server.monitoring.MonitoringEvent;
import com.ralreza.util.SystemUtil;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A log record that carries the server's own fields: message code, session, user, source IP,
 * FIPS mode, the policy it was logged for and the kind of log it belongs to.
 */
public class FSLogRecord extends LogRecord implements MonitoringEvent {

    private static final long serialVersionUID = 1L;

    /**
     * The error manager a record was logged for. SYSLOG marks records reporting a syslog handler
     * failure, which are not sent back to syslog.
     */
    public enum ErrorManagerType {
        NONE,
        SYSLOG
    }

    private String messageCode;
    private String session;
    private String user;
    private String sourceIp;
    private boolean fipsMode;
    private String policyName;
    private int policyId;
    private int policyType;
    private boolean accessLog;
    private boolean audit;
    private boolean aiLog;
    private ErrorManagerType errorManagerType = ErrorManagerType.NONE;
    private int sourceLineNumber;
    /** The policy settings in force on the logging thread when the record was made. */
    private final transient PolicyLogConfig policyLogConfig;

    public FSLogRecord(Level level, String msg) {
        super(level, msg);
        this.policyLogConfig = TypedLogger.getPolicyConfig();
    }

    public String getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(String messageCode) {
        this.messageCode = messageCode;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getSourceIp() {
        return sourceIp;
    }

    public void setSourceIp(String sourceIp) {
        this.sourceIp = sourceIp;
    }

    public boolean isFipsMode() {
        return fipsMode;
    }

    public void setFipsMode(boolean fipsMode) {
        this.fipsMode = fipsMode;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public int getPolicyId() {
        return policyId;
    }

    public void setPolicyId(int policyId) {
        this.policyId = policyId;
    }

    public int getPolicyType() {
        return policyType;
    }

    public void setPolicyType(int policyType) {
        this.policyType = policyType;
    }

    public boolean isAccessLog() {
        return accessLog;
    }

    public void setAccessLog(boolean accessLog) {
        this.accessLog = accessLog;
    }

    public boolean isAudit() {
        return audit;
    }

    public void setAudit(boolean audit) {
        this.audit = audit;
    }

    public boolean isAiLog() {
        return aiLog;
    }

    public void setAiLog(boolean aiLog) {
        this.aiLog = aiLog;
    }

    /**
     * @return true for a record of the system log, which carries no other type flag
     */
    public boolean isSystem() {
        return !accessLog && !audit && !aiLog;
    }

    public ErrorManagerType getErrorManagerType() {
        return errorManagerType;
    }

    public void setErrorManagerType(ErrorManagerType errorManagerType) {
        this.errorManagerType = errorManagerType;
    }

    public int getSourceLineNumber() {
        return sourceLineNumber;
    }

    public void setSourceLineNumber(int sourceLineNumber) {
        this.sourceLineNumber = sourceLineNumber;
    }

    public PolicyLogConfig getPolicyLogConfig() {
        return policyLogConfig;
    }

    /**
     * @return the name of the gateway that logged the record
     */
    public String getGateway() {
        return SystemUtil.getSystemName();
    }
}
