/*
 * Holds the settings for one syslog destination: the target host and port, the facility, the
 * transport protocol, SSL options, the message format, and switches that choose which log
 * categories and severities are forwarded. The host and port setters check their input and throw
 * ValidationException before storing it. All other setters store their argument unchecked. The
 * getters carry XML and API-model annotations that expose each property. getDisplayParameterMap
 * turns the current state into localized label/value pairs, and clone returns a copy typed as this
 * class.
 */
package com.ralreza.server.logging.syslog;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.constraints.EnumValue;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The %s in LINK_URL is a format placeholder for the oldPolicyName query value, while
 * LIST_LINK_URL takes no argument.
 */
@TaskLink(url = SyslogPolicy.LINK_URL)
@ListLink(url = SyslogPolicy.LIST_LINK_URL)
@ObjectType(displayKey = "SYSPOL_TYPE")
@XmlRootElement(name = "syslogPolicy")
@XmlType(name = "")
@PolicyAccess(resourceName = "syslogPolicies")
public class SyslogPolicy extends AbstractManagedObject {

    public static final String LINK_URL = "/showSyslogDestination.do?oldPolicyName=%s";
    public static final String LIST_LINK_URL = "/showSyslogList.do";
    /**
     * Kept as a String because the port field and its validator work on strings; 514 is the
     * standard syslog port.
     */
    public static final String DEFAULT_SYSLOG_PORT = "514";

    /**
     * Both messages are resolved once from the LOGGING bundle when the class loads, not on each
     * failed validation.
     */
    private static final String ERR_HOST_INVALID = ResourceBundleWrapper.LOGGING.getString("SYSPOL_HOST_INVALID");
    private static final String ERR_PORT_INVALID = ResourceBundleWrapper.LOGGING.getString("SYSPOL_PORT_INVALID");

    /**
     * The empty default never passes through setHostName, so a new policy starts with a host that
     * has not been validated.
     */
    private String _hostName = "";
    private String _port = DEFAULT_SYSLOG_PORT;
    private SyslogFacility _facilityCode = SyslogFacility.USER;

    /**
     * This flag is a plain value written only through setUpdated. It is separate from the save
     * marking that setFacilityCode sets, and it is not included in the display map.
     */
    public boolean isUpdated() {
        return _updated;
    }

    public void setUpdated(boolean updated) {
        this._updated = updated;
    }

    public enum Protocol {
        UDP, TCP
    }

    ;
    /**
     * UDP is the default transport; the display map shows the protocol by its enum name.
     */
    private Protocol _protocol = Protocol.UDP;
    private boolean _sslEnabled;
    /**
     * Default null. The value is a string naming an SslInitiationPolicy, and this class does not
     * check it.
     */
    private String _sslInitiationPolicy;

    private boolean _enabled;
    /**
     * By default, severe and warning messages are forwarded for the audit and system categories.
     * Info and debug are off, and the access category has every severity off.
     */
    private boolean _auditSevere = true;
    private boolean _auditWarning = true;
    private boolean _auditInfo = false;
    private boolean _auditDebug = false;
    private boolean _systemSevere = true;
    private boolean _systemWarning = true;
    private boolean _systemInfo = false;
    private boolean _systemDebug = false;
    private boolean _accessSevere = false;
    private boolean _accessWarning = false;
    private boolean _accessInfo = false;
    private boolean _accessDebug = false;
    /**
     * These category switches default to audit and system on, and access and AI off. They sit
     * alongside the per-severity flags above.
     */
    private boolean _sendAudit = true;
    private boolean _sendSystem = true;
    private boolean _sendAccess = false;
    private boolean _sendAI = false;
    /**
     * New policies use RFC3164 message formatting unless changed.
     */
    private SyslogClient.SyslogVersion _syslogVersion = SyslogClient.SyslogVersion.RFC3164;

    private boolean _updated = false;


    @ApiModelProperty
    @XmlElement
    public final boolean getEnabled() {
        return _enabled;
    }

    public final void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    @ApiModelProperty
    @XmlElement
    public String getHostName() {
        return _hostName;
    }

    /**
     * Validation runs before the assignment, so a rejected host leaves the previous value in
     * place.
     */
    public void setHostName(String hostName) throws ValidationException {
        if (!AddressValidator.isValidHost(hostName)) {
            throw new ValidationException(ERR_HOST_INVALID);
        }

        _hostName = hostName;
    }

    @ApiModelProperty
    @XmlElement
    public String getPort() {
        return _port;
    }

    /**
     * As with the host, an invalid port string throws before _port changes, so the old port is
     * kept.
     */
    public void setPort(String port) throws ValidationException {
        if (!AddressValidator.isValidPortString(port)) {
            throw new ValidationException(ERR_PORT_INVALID);
        }

        _port = port;
    }

    /**
     * The legalValues list is matched case-insensitively and must stay in step with the constant
     * names of SyslogFacility.
     */
    @ApiModelProperty
    @XmlElement
    @EnumValue(value = SyslogFacility.class, caseSensitive = false, legalValues = {"KERNEL", "USER", "MAIL", "DAEMON", "AUTH", "SYSLOGD", "PRINT", "NEWS", "UUCP", "CLOCK", "SYS_SECURITY", "SYS_FTP", "SYS_NTP",
            "SYS_AUDIT", "SYS_ALERT", "SYS_CLOCK", "LOCAL_LEVEL0", "LOCAL_LEVEL1", "LOCAL_LEVEL2", "LOCAL_LEVEL3", "LOCAL_LEVEL4", "LOCAL_LEVEL5", "LOCAL_LEVEL6", "LOCAL_LEVEL7"})
    public SyslogFacility getFacility() {
        return _facilityCode;
    }

    public void setFacility(SyslogFacility code) {
        _facilityCode = code;
    }

    /**
     * Converts a numeric facility code into the enum. The range check compares against the getId
     * values of KERNEL and LOCAL_LEVEL7, but the lookup indexes values() by position, so this
     * depends on each constant's id equaling its ordinal. A code of 1 selects values()[1]. A code
     * below KERNEL's id or above LOCAL_LEVEL7's id, such as -1, falls back to USER. Unlike
     * setFacility, this also marks the object to be saved.
     */
    public void setFacilityCode(int code) {
        SyslogFacility f;
        if (isValidFacility(code)) {
            f = SyslogFacility.values()[code];
        } else {
            f = SyslogFacility.USER;
        }
        setFacility(f);
        setMarkedToBeSaved(true);
    }

    @ApiModelProperty
    public boolean isValidFacility(int i) {
        // Both bounds are inclusive, so the ids of KERNEL and LOCAL_LEVEL7 themselves are
        // accepted.
        return SyslogFacility.KERNEL.getId() <= i && i <= SyslogFacility.LOCAL_LEVEL7.getId();
    }

    @ApiModelProperty
    @XmlElement
    public boolean isAuditSevere() {
        return _auditSevere;
    }

    public void setAuditSevere(boolean auditSevere) {
        this._auditSevere = auditSevere;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isAuditWarning() {
        return _auditWarning;
    }

    public void setAuditWarning(boolean auditWarning) {
        this._auditWarning = auditWarning;
    }

    public void setAuditInfo(boolean auditInfo) {

        this._auditInfo = auditInfo;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isAuditInfo() {

        return this._auditInfo;
    }

    public void setAuditDebug(boolean auditDebug) {

        this._auditDebug = auditDebug;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isAuditDebug() {

        return this._auditDebug;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isSystemSevere() {
        return this._systemSevere;
    }

    public void setSystemSevere(boolean value) {
        this._systemSevere = value;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isSystemWarning() {
        return this._systemWarning;
    }

    public void setSystemWarning(boolean value) {
        this._systemWarning = value;
    }

    public void setSystemInfo(boolean value) {
        this._systemInfo = value;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isSystemInfo() {
        return this._systemInfo;
    }

    public void setSystemDebug(boolean value) {
        this._systemDebug = value;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isSystemDebug() {
        return this._systemDebug;
    }

    @ApiModelProperty
    @XmlElement
    public final boolean isAccessSevere() {
        return this._accessSevere;
    }

    public final void setAccessSevere(boolean value) {
        this._accessSevere = value;
    }

    @ApiModelProperty
    @XmlElement
    public final boolean isAccessWarning() {
        return this._accessWarning;
    }

    public final void setAccessWarning(boolean value) {
        this._accessWarning = value;
    }

    @ApiModelProperty
    @XmlElement
    public final boolean isAccessInfo() {
        return this._accessInfo;
    }

    public final void setAccessInfo(boolean value) {
        this._accessInfo = value;
    }

    @ApiModelProperty
    @XmlElement
    public final boolean isAccessDebug() {
        return this._accessDebug;
    }

    public final void setAccessDebug(boolean value) {
        this._accessDebug = value;
    }

    @ApiModelProperty
    @XmlElement
    public final boolean isSendAccess() {
        return _sendAccess;
    }

    public final void setSendAccess(boolean value) {
        this._sendAccess = value;
    }


    /**
     * Unlike the other send switches, this getter carries neither ApiModelProperty nor XmlElement.
     */
    public boolean isSendAI() {
        return _sendAI;
    }

    public void setSendAI(boolean value) {
        this._sendAI = value;
    }



    @ApiModelProperty
    @XmlElement
    @EnumValue(value=Protocol.class, caseSensitive = false, legalValues = {"UDP", "TCP"})
    public final Protocol getProtocol() {
        return _protocol;
    }

    public final void setProtocol(Protocol protocol) {
        _protocol = protocol;
    }

    @ApiModelProperty
    @XmlElement
    public final boolean isSslEnabled() {
        return _sslEnabled;
    }

    public final void setSslEnabled(boolean sslEnabled) {
        _sslEnabled = sslEnabled;
    }

    @ApiModelProperty
    @XmlElement
    @DependsOn(type= SslInitiationPolicy.class, methodName= "isSslEnabled", dependencyType = DependencyType.STRONG)
    public final String getSslInitiationPolicy() {
        return _sslInitiationPolicy;
    }

    public final void setSslInitiationPolicy(String sslPolicy) {
        _sslInitiationPolicy = sslPolicy;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isSendAudit() {
        return _sendAudit;
    }

    public void setSendAudit(boolean sendAudit) {
        this._sendAudit = sendAudit;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isSendSystem() {
        return _sendSystem;
    }

    public void setSendSystem(boolean sendSystem) {
        this._sendSystem = sendSystem;
    }

    @ApiModelProperty
    @XmlElement
    @EnumValue(value=SyslogClient.SyslogVersion.class, caseSensitive = false, legalValues = {"RFC3164", "RFC5424", "ARCSIGHTCEF"})
    public SyslogClient.SyslogVersion getSyslogVersion() {
        return _syslogVersion;
    }

    public void setSyslogVersion(SyslogClient.SyslogVersion syslogVersion) {
        this._syslogVersion = syslogVersion;
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        // Starts from the superclass map and adds entries keyed by localized label text. If two
        // bundle keys resolve to the same text, the later put overwrites the earlier one.
        Map<String, String> params = super.getDisplayParameterMap();
        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_ENABLED"),
                LogUtils.yesNo(getEnabled()));
        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_AUDIT"),
                LogUtils.yesNo(isSendAudit()));
        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_SYSTEM"),
                LogUtils.yesNo(isSendSystem()));
        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_ACCESS"),
                LogUtils.yesNo(isSendAccess()));
        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_AI"),
                LogUtils.yesNo(isSendAI()));

        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_AUDIT_SEVERE"),
                LogUtils.yesNo(isAuditSevere()));
        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_AUDIT_WARNING"),
                LogUtils.yesNo(isAuditWarning()));
        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_AUDIT_INFO"),
                LogUtils.yesNo(isAuditInfo()));
        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_AUDIT_DEBUG"),
                LogUtils.yesNo(isAuditDebug()));
        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_SYSTEM_SEVERE"),
                LogUtils.yesNo(isSystemSevere()));
        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_SYSTEM_WARNING"),
                LogUtils.yesNo(isSystemWarning()));
        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_SYSTEM_INFO"),
                LogUtils.yesNo(isSystemInfo()));
        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_SYSTEM_DEBUG"),
                LogUtils.yesNo(isSystemDebug()));

        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_ACCESS_SEVERE"),
                LogUtils.yesNo(isAccessSevere()));
        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_ACCESS_WARNING"),
                LogUtils.yesNo(isAccessWarning()));
        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_ACCESS_INFO"),
                LogUtils.yesNo(isAccessInfo()));
        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_ACCESS_DEBUG"),
                LogUtils.yesNo(isAccessDebug()));

        // setProtocol stores null without checking, and name() would then throw
        // NullPointerException here.
        String protocol = getProtocol().name();
        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_PROTOCOL"), protocol);
        // The label key is built from the enum name. For example, RFC5424 looks up
        // "SYSPOL_RFC5424", so a new SyslogVersion constant needs a matching bundle entry.
        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_SYSLOG_VERSION"),
                ResourceBundleWrapper.LOGGING.getString("SYSPOL_" + _syslogVersion.name()));
        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_HOST"), getHostName());
        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_PORT"), getPort());

        boolean sslEnabled = isSslEnabled();
        // SSL uses the enabled/disabled wording from LogUtils.enabledText rather than the yes/no
        // wording used by the other switches.
        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_SSL_ENABLED"), LogUtils.enabledText(sslEnabled));

        String sslPolicy = getSslInitiationPolicy();
        // With no SSL policy set, this entry's value is null.
        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_SSL_POLICY"), sslPolicy);

        // The facility is shown through SyslogUtil's label rather than the raw enum name used for
        // protocol.
        params.put(ResourceBundleWrapper.LOGGING.getString("SYSPOL_FACILITY_CODE"), SyslogUtil.getFacilityLabel(getFacility()));
        return params;
    }

    @Override
    public SyslogPolicy clone() {
        // Overrides with a covariant return type, so callers get a SyslogPolicy without casting.
        return (SyslogPolicy) super.clone();
    }
}
