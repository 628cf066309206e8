/*
 * Extends the standard log record with the server's own fields, set one by one through setters
 * after construction. The type flags decide the log a record belongs to: access, audit and AI each
 * set a flag, and a record with none is a system record. The constructor captures the current
 * policy log configuration from TypedLogger, and serialize writes a subset of the fields as one
 * XML element for statistics. Fields such as user, source IP, policy id and type, line number and
 * error manager type stay in memory only.
 */
package com.ralreza.server.logging;

import com.ralreza.server.monitoring.StatsRecord;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.XmlUtils;

import java.io.IOException;
import java.io.OutputStream;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A log record that carries the server's own fields: message code, session, user, source IP,
 * FIPS mode, the policy it was logged for and the kind of log it belongs to.
 */
public class FSLogRecord extends LogRecord implements StatsRecord {

    private static final long serialVersionUID = 1L;

    /**
     * The element of a serialized record and the elements of its fields.
     */
    public static final String LOG_TAG = "log";
    /**
     * Short element names keep each serialized record small; any reader of these records must use
     * the same names.
     */
    public static final String TIME_KEY = "time";
    public static final String GATEWAY_KEY = "mach";
    public static final String SEQUENCE_KEY = "seq";
    public static final String LEVEL_KEY = "lvl";
    public static final String CODE_KEY = "code";
    public static final String SESSION_KEY = "ses";
    public static final String FIPS_KEY = "fips";
    public static final String POLICY_KEY = "pol";
    public static final String ACCESS_KEY = "acc";
    public static final String AUDIT_KEY = "aud";
    public static final String AI_KEY = "ai";
    public static final String MESSAGE_KEY = "msg";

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
    /**
     * Starts as NONE, so only records that are explicitly marked SYSLOG are kept from going back
     * to syslog.
     */
    private ErrorManagerType errorManagerType = ErrorManagerType.NONE;
    private int sourceLineNumber;
    private String gateway;
    /** The policy settings in force on the logging thread when the record was made. */
    private final transient PolicyLogConfig policyLogConfig;

    public FSLogRecord(Level level, String msg) {
        super(level, msg);
        // Captured once, here; the record keeps the settings of the creating thread even if it is
        // published on another. Being transient, the field is null on a copy restored by Java
        // serialization.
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
        // A record may carry several flags at once, for example access and audit; it is a system
        // record only when all three are false.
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
     * @return the name of the gateway that logged the record: the one it was received from, or
     * this gateway
     */
    public String getGateway() {
        // An unset gateway means the record was made here, so the local system name is used and
        // the serialized gateway element is never left out for that reason.
        return gateway != null ? gateway : SystemUtil.getSystemName();
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    /**
     * Writes the record as a "log" element with one element per field, as UTF-8 bytes.
     */
    @Override
    public void serialize(OutputStream out) throws IOException {
        // The order of elements is fixed: time, gateway, sequence, level, code, session, FIPS,
        // policy, three type flags, then message. The message is the raw text before any
        // parameters are filled in.
        StringBuilder data = new StringBuilder();
        XmlUtils.appendOpenTag(data, LOG_TAG);
        XmlUtils.appendTextElement(TIME_KEY, Long.toString(getMillis()), data);
        XmlUtils.appendTextElement(GATEWAY_KEY, getGateway(), data);
        XmlUtils.appendTextElement(SEQUENCE_KEY, Long.toString(getSequenceNumber()), data);
        XmlUtils.appendTextElement(LEVEL_KEY, getLevel().getName(), data);
        XmlUtils.appendTextElement(CODE_KEY, getMessageCode(), data);
        XmlUtils.appendTextElement(SESSION_KEY, getSession(), data);
        XmlUtils.appendTextElement(FIPS_KEY, Boolean.toString(isFipsMode()), data);
        XmlUtils.appendTextElement(POLICY_KEY, getPolicyName(), data);
        XmlUtils.appendTextElement(ACCESS_KEY, Boolean.toString(isAccessLog()), data);
        XmlUtils.appendTextElement(AUDIT_KEY, Boolean.toString(isAudit()), data);
        XmlUtils.appendTextElement(AI_KEY, Boolean.toString(isAiLog()), data);
        XmlUtils.appendTextElement(MESSAGE_KEY, getMessage(), data);
        XmlUtils.appendEndTag(data, LOG_TAG);
        // The text is converted to UTF-8 in one step after it is fully built, so a failure in
        // building writes nothing to the stream.
        out.write(StringUtils.getUtf8Bytes(data.toString()));
    }
}
