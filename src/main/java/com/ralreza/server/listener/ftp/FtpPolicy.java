package com.ralreza.server.listener.ftp;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractTcpListenerPolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.IpAclPolicy;
import com.ralreza.server.listener.ListenerDefaults;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.ftp.CompressionUtils.CompressionMode;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.security.PgpPolicy;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.EnumUtils;
import com.ralreza.util.IdentifiableEnum;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.constraints.EnumValue;
import com.ralreza.util.validation.constraints.Host;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * ftp listener policy class
 *
 */
@TaskLink(url = FtpPolicy.LINK_URL)
@ObjectType(displayKey = "FTPP_TYPE")
// @formatter:off
@XmlRootElement(name = "ftpPolicy")
@XmlType(name = "")
@PolicyAccess(resourceName = "ftpPolicies")
// @formatter:on

public class FtpPolicy extends AbstractTcpListenerPolicy {
    
  /**
   * The URL used to refer to this object via a TaskLink.
   */
  public static final String LINK_URL =
      "/showFtpServer.do?oldName=%s";
    
    /**
     * Error code that doValidate uses when the remote server conflicts with a management address
     * on an appliance.
     */
    public static final int ERROR_CODE_REMOTE_IP_CONFLICT = 3;

    /**
     * FTP user mode enum.
     */
    public static enum FtpUserMode implements IdentifiableEnum<FtpUserMode> {
        /**
         * setFtpUserMode(int) and getById accept these ids, and the display map passes them to the
         * FTPP_USER_POLICY_RULE_CHOICE message. Renumbering therefore changes which mode an
         * existing id selects and which text is shown.
         */
        REQUIRED(1),
        OPTIONAL(2),
        IGNORED(3);

        /**
         * Construct and assign identifier value.
         *
         * @param id
         *            identifier value
         */
        private FtpUserMode(int id) {
            _id = id;
        }

        /**
         * Returns identifier value.
         *
         * @return identifier value
         */
        @Override
        public final int getId() {
            return _id;
        }

        /**
         * Returns {@link FtpUserMode} value associated with specified identifier or
         * <code>null</code> if there is no such value.
         *
         * @param id
         *            identifier value
         * @return {@link FtpUserMode} value associated with specified identifier or
         *         <code>null</code>
         */
        public static final FtpUserMode getById(int id) {
            return EnumUtils.findById(FtpUserMode.class, id);
        }

        /**
         * The identifier value.
         */
        private final int _id;
    }

    /**
     * FTPS mode enum.
     */
    public static enum FtpsMode {
        /**
         * The constant names form the resource keys "FTPP_MODE_EXPLICIT" and "FTPP_MODE_IMPLICIT"
         * in getDisplayParameterMap, so renaming a constant needs a matching key.
         */
        EXPLICIT,
        IMPLICIT
    }

    /**
     * Minimum number of FTP connections.
     */
    public static final int FTP_CONS_MIN = 2;

    /**
     * Maximum number of FTP connections.
     */
    public static final int FTP_CONS_MAX = ListenerDefaults.getMaxThreads();

    /**
     * Name used to represent no selection.
     */
    public static final String NONE = "None";

    private static final String DEFAULT_NAME_PREFIX = "FtpPolicy";

    // Default Values for new policies
    private static final boolean DEFAULT_PREVENT_USER_HOST = false;

    private static final boolean DEFAULT_PROCESS_AS_XML = false;

    /**
     * The listener port default is a string passed to setListenerPort, while the remote port
     * default is an int; both are 21.
     */
    private static final String DEFAULT_LISTENER_PORT = "21";

    private static final int DEFAULT_REMOTE_PORT = 21;

    private static final FtpUserMode DEFAULT_FTP_USER_MODE =
        FtpUserMode.OPTIONAL;

    public static final boolean DEFAULT_SSL_LISTENER = false;

    public static final boolean DEFAULT_SSL_REMOTE = false;

    /**
     * Policy does not exist error message.
     */
    private static final String ERR_POLICY_NOT_FOUND = ResourceBundleWrapper.LOGGING
        .getString("CM_FTP_POLICY_NOT_FOUND");

    /**
     * Invalid ftp user mode error message.
     */
    private static final String ERR_INVALID_MODE = ResourceBundleWrapper.LOGGING
        .getString("CM_FTP_INVALID_MODE");

    /**
     * Invalid connections error message.
     */
    private static final String ERR_INVALID_CON = ResourceBundleWrapper.LOGGING
        .getString("CM_FTP_INVALID_CON");

    // Xml Errors
    public static final int ERROR_CODE_XML_PGP_EXCLUSIVE = 200;

    public static final String ERR_XML_PGP_EXCLUSIVE = ResourceBundleWrapper.LOGGING
        .getString("CM_FTP_XML_PGP_EXCLUSIVE");

    public static final int ERROR_CODE_REMOTE_IP_REQUIRED = 210;

    public static final String ERR_REMOTE_IP_REQUIRED =
      ResourceBundleWrapper.LOGGING
          .getString("CM_FTP_REMOTEIP_REQUIRED");

    public static final int ERROR_CODE_REMOTE_PORT_REQUIRED = 220;

    public static final String ERR_REMOTE_PORT_REQUIRED =
      ResourceBundleWrapper.LOGGING
          .getString("CM_FTP_REMOTEPORT_REQUIRED");

    /**
     * Constructs a new policy.
     */
    public FtpPolicy() {
        // A ValidationException from any setter ends this block early, so every assignment after
        // the failing call is skipped and those fields keep their Java defaults. The dates below
        // are set in every case.
        try {
            setEnabled(false);
            setListenerPort(DEFAULT_LISTENER_PORT);
            setRemoteServerPort(DEFAULT_REMOTE_PORT);
            setFtpUserModeEnum(DEFAULT_FTP_USER_MODE);
            // A positive licensed connection limit becomes the default, and zero or a negative
            // value falls back to FTP_CONS_MAX. The value still passes through validateCons, so a
            // licensed limit above FTP_CONS_MAX is clamped, or rejected when the object is created
            // from a class ending in FtpServerAction.
            int max = LicenseManagerFactory.getLicenseManagerInstance().getConnectionLimit();
            if (max > 0) {
                setFtpNumCons(max);
            }
            else {
                setFtpNumCons(FTP_CONS_MAX);
            }

            _preventUserHostSyntax = DEFAULT_PREVENT_USER_HOST;
            _processAsXml = DEFAULT_PROCESS_AS_XML;
            // PGP names start as empty strings, which doValidate treats as no PGP policy.
            _pgpGetPolicy = "";
            _pgpPutPolicy = "";
            _secureListener = DEFAULT_SSL_LISTENER;
            _secureRemote = DEFAULT_SSL_REMOTE;
            // New policies default to compression none
            _getCompressionMode = CompressionMode.NONE;
            _putCompressionMode = CompressionMode.NONE;
            // Both maps are LinkedHashMap, so display names and reference names keep the order in
            // which they were added.
            _ftpUserPolicies = new LinkedHashMap<String, FtpUserPolicy>();
            _ftpUserPolicyNames = new LinkedHashMap<String, String>();
            setErrorTemplateName("");
        } catch (ValidationException e) {
            e.printStackTrace();
        }

        // One clock read feeds both dates, so a new policy starts with equal creation and
        // modification times.
        long millis = System.currentTimeMillis();
        setCreationDate(millis);
        setModificationDate(millis);
    }

    /**
     * Sets remote IP address.
     *
     * @param ip
     *            remote IP String,can be hostname or IP address.
     * @throws ValidationException
     *             if there is an validation error
     */
    public void setRemoteServerIp(String ip)
        throws ValidationException {
        // The blank check comes first, so the address validator only sees non-blank input.
        // Validation runs on the untrimmed input, and only the stored value is trimmed.
        if (StringUtils.isBlank(ip)) {
            throw new ValidationException(ERR_IP_BLANK);
        }

        if (!AddressValidator.isHostOrAddress(ip)) {
            throw new ValidationException(ERR_IP_INVALID);
        }
        
        // The management address conflict check applies only on an appliance, and even there it is
        // skipped when no network interface policy exists.
        if (SystemUtil.isAppliance()) {
            validateRemoteAddr(ip);
        }
        
        // Remove any whitespace before and after
        _remoteIp = ip.trim();
    }

    /**
     * Gets the remote IP address.
     *
     * @return the remote IP address
     */
    @ApiModelProperty
    @XmlElement(name = "remoteServer")
    public String getRemoteServerIp() {
        return _remoteIp;
    }

    /**
     * Sets <i>remote </i> port.
     *
     * @param port
     *            port to be set
     * @throws ValidationException
     *             if there's validation error
     */
    public void setRemoteServerPort(int port)
        throws ValidationException {
        if (!AddressValidator.isValidPort(port)) {
            throw new ValidationException(ERR_PORT_RANGE);
        }
        _remoteServerPort = port;
    }

    /**
     * Gets the <i>remote </i> port.
     *
     * @return the remote port
     */
    @ApiModelProperty
    @XmlElement(name = "remotePort")
    public int getRemoteServerPort() {
        return _remoteServerPort;
    }

    /**
     * Gets the remote port of the policy.
     *
     * @return the remote port of the policy
     */
    public String getRemoteServerPortStr() {
        return Integer.toString(_remoteServerPort);
    }

    /**
     * Sets pgp get policy name.
     *
     * @param policyName
     *            pgp get policy name to be set
     */
    public void setGetPgpPolicy(String policyName) {
        _pgpGetPolicy = policyName;
    }

    /**
     * Gets pgp get policy name.
     *
     * @return the pgp get policy name
     */
    @ApiModelProperty
    @XmlElement
    @DependsOn(type = PgpPolicy.class)
    public String getGetPgpPolicy() {
        return _pgpGetPolicy;
    }

    /**
     * Sets put pgp policy name.
     *
     * @param policyName
     *            put pgp policy name to be set
     */
    public void setPutPgpPolicy(String policyName) {
        _pgpPutPolicy = policyName;
    }

    /**
     * Gets pgp put policy name.
     *
     * @return the pgp put policy name
     */
    @ApiModelProperty
    @XmlElement
    @DependsOn(type = PgpPolicy.class)
    public String getPutPgpPolicy() {
        return _pgpPutPolicy;
    }

    /**
     * Sets put compression mode.
     *
     * @param modeId
     *            mode id
     */
    @Deprecated
    public void setPutCompressionMode(int modeId) {
        // An unknown id raises IllegalArgumentException before either the mode or the save flag
        // changes.
        CompressionMode value = CompressionMode.getById(modeId);
        if (value == null) {
            throw new IllegalArgumentException();
        }

        setPutCompressionModeEnum(value);
        setMarkedToBeSaved(true);
    }

    /**
     * Sets put compression mode.
     *
     * @param modeId
     *            mode id
     */
    public void setPutCompressionModeEnum(CompressionMode modeId) {
        _putCompressionMode = modeId;
    }

    /**
     * Gets put compression mode.
     *
     * @return compression mode
     */
    @ApiModelProperty
    @XmlElement(name = "putCompressionMode")
    @EnumValue(CompressionMode.class)
    public CompressionMode getPutCompressionModeEnum() {
        return _putCompressionMode;
    }

    /**
     * Sets get compression mode.
     *
     * @param modeId
     *            mode id
     */
    @Deprecated
    public void setGetCompressionMode(int modeId) {
        // Same rule as setPutCompressionMode: an unknown id changes nothing and raises
        // IllegalArgumentException.
        CompressionMode value = CompressionMode.getById(modeId);
        if (value == null) {
            throw new IllegalArgumentException();
        }

        setGetCompressionModeEnum(value);
        setMarkedToBeSaved(true);
    }

    /**
     * Sets get compression mode.
     *
     * @param modeId
     *            mode id
     */
    public void setGetCompressionModeEnum(CompressionMode modeId) {
        _getCompressionMode = modeId;
    }

    /**
     * Gets get compression mode.
     *
     * @return compression mode
     */
    @ApiModelProperty
    @XmlElement(name = "getCompressionMode")
    @EnumValue(CompressionMode.class)
    public CompressionMode getGetCompressionModeEnum() {
        return _getCompressionMode;
    }

    /**
     * Sets prevent user@host syntax.
     *
     * @param use
     *            true for prevent user@host syntax ,otherwise false
     */
    public void setPreventUserHostSyntax(boolean use) {
        _preventUserHostSyntax = use;
    }

    /**
     * Gets prevent user@host syntax.
     *
     * @return true if user@host syntax is prevented,otherwise false
     */
    @ApiModelProperty
    @XmlElement
    public boolean getPreventUserHostSyntax() {
        return _preventUserHostSyntax;
    }

    /**
     * Sets process as xml.
     *
     * @param use
     *            true to process as xml, otherwise false
     */
    public void setProcessAsXml(boolean use) {
        _processAsXml = use;
    }

    /**
     * Checks if its processes as xml.
     *
     * @return true if xml is processed,otherwise false
     */
    @ApiModelProperty
    @XmlElement
    public boolean isProcessAsXml() {
        return _processAsXml;
    }

    /**
     * Sets secure listener property.
     *
     * @param use
     *            true if listener is secure,otherwise false
     */
    public void setSecureListener(boolean use) {
        _secureListener = use;
    }

    /**
     * Checks if listener is secure.
     *
     * @return true if listener is secure,otherwise false
     */
    @ApiModelProperty
    @XmlElement(name = "listenerSslEnabled")
    public boolean isSecureListener() {
        return _secureListener;
    }

    /**
     * Sets secure remote property.
     *
     * @param use
     *            true if remote is secure,otherwise false
     */
    public void setSecureRemote(boolean use) {
        _secureRemote = use;
    }

    /**
     * Checks if remote is secure.
     *
     * @return true if remote is secure, otherwise false
     */
    @ApiModelProperty
    @XmlElement(name = "remoteSslEnabled")
    public boolean isSecureRemote() {
        return _secureRemote;
    }


    /**
     * Old setter for XML deserialization.
     * @param policyName
     *            ssl policy name
     */
    @Deprecated
    public void setListenerSslPolicyName(String policyName) {
        // One legacy name fills both termination policy names, for the listener and for the remote
        // side.
        setListenerTerminationPolicy(policyName);
        setRemoteTerminationPolicy(policyName);
        setMarkedToBeSaved(true);
    }

    /**
     * Old setter for XML deserialization.
     * @param policyName
     *            ssl policy name
     */
    @Deprecated
    public void setRemoteSslPolicyName(String policyName) {
        // One legacy name fills both initiation policy names, for the listener and for the remote
        // side.
        setListenerInitiationPolicy(policyName);
        setRemoteInitiationPolicy(policyName);
        setMarkedToBeSaved(true);
    }

    /**
     * Returns listener ftps mode.
     *
     * @return the listenerFtpsMode
     */
    @ApiModelProperty
    @XmlElement
    @EnumValue(FtpsMode.class)
    public FtpsMode getListenerFtpsMode() {
        return _listenerFtpsMode;
    }

    /**
     * Sets listener ftps mode.
     *
     * @param mode
     *            listenerFtpsMode to set
     */
    public void setListenerFtpsMode(FtpsMode mode) {
        _listenerFtpsMode = mode;
    }

    /**
     * Sets ftp user mode.
     *
     * @param modeId
     *            the id of user mode
     * @throws ValidationException
     *             if there's validation error
     */
    @Deprecated
    public void setFtpUserMode(int modeId)
        throws ValidationException {
        // Unlike the compression int setters, an unknown user mode id raises the checked
        // ValidationException.
        final FtpUserMode mode = FtpUserMode.getById(modeId);
        if (mode == null) {
            throw new ValidationException(ERR_INVALID_MODE);
        }

        _ftpUserMode = mode;
        setMarkedToBeSaved(true);
    }

    /**
     * Sets ftp user mode.
     *
     * @param mode
     *            the user mode to set
     */
    public void setFtpUserModeEnum(FtpUserMode mode) {
        _ftpUserMode = mode;
    }

    /**
     * Gets ftp user mode.
     *
     * @return the ftp user mode
     */
    @ApiModelProperty
    @XmlElement(name = "userPolicyRule")
    @EnumValue(FtpUserMode.class)
    public FtpUserMode getFtpUserModeEnum() {
        return _ftpUserMode;
    }

    /**
     * Gets number of ftp connections.
     *
     * @return number of ftp connections
     */
    public int getFtpNumCons() {
        return _ftpNumCons;
    }

    /**
     * Gets number of ftp connections as string.
     *
     * @return number of ftp connections
     */
    public String getFtpNumConsStr() {
        return Integer.toString(_ftpNumCons);
    }

    /**
     * Sets number of ftp connections.
     *
     * @param cons
     *            number of ftp connections
     * @throws ValidationException
     *             if there's validation error.
     */
    public void setFtpNumCons(int cons)
        throws ValidationException {
        _ftpNumCons = validateCons(cons);
    }

    /**
     * Sets number of ftp connections.
     *
     * @param cons
     *            number of ftp connections
     * @throws ValidationException
     *             if there's validation error.
     */
    public void setFtpNumCons(String cons)
        throws ValidationException {
        _ftpNumCons = validateCons(cons);
    }

    /**
     * Retrieves map of ftp user policies.
     *
     * @return map of ftp user policies
     */
    public final Map<String, FtpUserPolicy> getFtpUserPolicies() {
        return _ftpUserPolicies;
    }

    /**
     * @return the _startPasvPort
     */
    @ApiModelProperty
    @XmlElement
    public final int getStartPasvPort() {
        return _startPasvPort;
    }

    /**
     * @param port
     *            the _startPasvPort to set
     */
    public final void setStartPasvPort(int port) {
        _startPasvPort = port;
    }

    /**
     * @return the _endPasvPort
     */
    @ApiModelProperty
    @XmlElement
    public final int getEndPasvPort() {
        return _endPasvPort;
    }

    /**
     * @param port
     *            the _endPasvPort to set
     */
    public final void setEndPasvPort(int port) {
        _endPasvPort = port;
    }

    /**
     * Gets listener initiation policy name.
     *
     * @return listener initiation policy name
     */
    @ApiModelProperty
    @XmlElement(name = "listenerSslInitiationPolicy")
    @DependsOn(type = SslInitiationPolicy.class,
      dependencyType = DependencyType.STRONG,
      methodName = "isSecureListener")
    public final String getListenerInitiationPolicy() {
        return _listenerInitiationPolicy;
    }

    /**
     * Sets listener initiation policy name.
     *
     * @param policyName
     *            listener initiation policy name to set
     */
    public final void setListenerInitiationPolicy(String policyName) {
        _listenerInitiationPolicy = policyName;
    }

    /**
     * Gets listener termination policy name.
     *
     * @return listener termination policy name
     */
    @ApiModelProperty
    @XmlElement(name = "listenerSslTerminationPolicy")
    @DependsOn(type = SslTerminationPolicy.class,
      methodName = "isSecureListener",
      dependencyType = DependencyType.STRONG)
    public final String getListenerTerminationPolicy() {
        return _listenerTerminationPolicy;
    }

    /**
     * Sets listener termination policy name.
     *
     * @param policyName
     *            listener termination policy name
     */
    public final void setListenerTerminationPolicy(String policyName) {
        _listenerTerminationPolicy = policyName;
    }

    /**
     * Gets remote initiation policy name.
     *
     * @return remote initiation policy name
     */
    @ApiModelProperty
    @XmlElement(name = "remoteSslInitiationPolicy")
    @DependsOn(type = SslInitiationPolicy.class,
      dependencyType = DependencyType.STRONG,
      methodName = "isSecureRemote")
    public final String getRemoteInitiationPolicy() {
        return _remoteInitiationPolicy;
    }

    /**
     * Sets remote initiation policy name.
     *
     * @param policyName
     *            remote initiation policy name
     */
    public final void setRemoteInitiationPolicy(String policyName) {
        _remoteInitiationPolicy = policyName;
    }

    /**
     * Gets remote termination policy name.
     *
     * @return remote termination policy name
     */
    @ApiModelProperty
    @XmlElement(name = "remoteSslTerminationPolicy")
    @DependsOn(type = SslTerminationPolicy.class,
      dependencyType = DependencyType.STRONG,
      methodName = "isSecureRemote")
    public final String getRemoteTerminationPolicy() {
        return _remoteTerminationPolicy;
    }

    /**
     * Sets remote termination policy name.
     *
     * @param policyName
     *            remote termination policy name
     */
    public final void setRemoteTerminationPolicy(String policyName) {
        _remoteTerminationPolicy = policyName;
    }

    /**
     * Validates number of connections.
     *
     * @param cons
     *            number of ftp connections
     * @return number of ftp connections
     * @throws ValidationException
     *             if there's validation error
     */
    private int validateCons(int cons)
        throws ValidationException {
        // Connection counts are handled differently depending on the caller. Unless the first
        // calling class outside this one has a name ending in "FtpServerAction", an out-of-range
        // value is clamped to FTP_CONS_MIN or FTP_CONS_MAX and the correction is logged. For such
        // a caller the same value raises ValidationException instead. For example, 1 set from the
        // constructor becomes 2, while 1 set from a class ending in FtpServerAction is rejected.
        String className = getCallerClassName();

        if (!className.endsWith("FtpServerAction")) {
            if (cons < FTP_CONS_MIN) {
                SYSTEM_LOG.warning("FTPP_FIXING_NUM_CONNS",
                    Integer.toString(FTP_CONS_MIN));
                return FTP_CONS_MIN;
            }
            else if (cons > FTP_CONS_MAX) {
                SYSTEM_LOG.warning("FTPP_FIXING_NUM_CONNS",
                    Integer.toString(FTP_CONS_MAX));
                return FTP_CONS_MAX;
            }
        }

        // An out-of-range value reaches this check only when the clamp above was skipped, so this
        // is the path that rejects the value.
        if (cons < FTP_CONS_MIN || cons > FTP_CONS_MAX) {
            throw new ValidationException(ERR_INVALID_CON);
        }

        return cons;
    }

    /**
     * Validates number of connections.
     *
     * @param cons
     *            number of ftp connections
     * @return number of ftp connections
     * @throws ValidationException
     *             if there's validation error
     */
    private int validateCons(String cons)
        throws ValidationException {
        try {
            // Text that is not a whole number is rejected outright. A parsed value follows the
            // same caller-dependent clamping as the int form, so "abc" fails while "1" on the
            // clamping path becomes 2.
            return validateCons(Integer.parseInt(cons));
        } catch (NumberFormatException e) {
            throw new ValidationException(ERR_INVALID_CON);
        }
    }

    /**
     * FTP user policy validation.
     *
     * @param policy
     *            FTP user policy
     * @throws MultiFieldValidationException
     *             if there's validation error
     */
    private void validateUserPolicy(FtpUserPolicy policy)
        throws MultiFieldValidationException {
        // Errors are collected in mve rather than thrown one by one, so a caller can see several
        // problems at once. Code 410 marks a blank local user name, 400 a local user name already
        // used by another linked policy, and 440 a management address conflict. A failure to list
        // TCP listener policies is the exception: it aborts at once with code 460.
        final MultiFieldValidationException mve = new MultiFieldValidationException();
        final CommunicationManager manager = CommunicationManager.getInstance();

        /* Fails early if the CommunicationManager cannot list its
         *  TCP listener policies */
        try {
            AbstractTcpListenerPolicy[] tcpListenerPolicies = manager
                .listPoliciesOfType(AbstractTcpListenerPolicy.class);
            if (SYSTEM_LOG.isDebugEnabled()) {
              SYSTEM_LOG.debug("AbstractTcpListenerPolicy[]:" +
                  Arrays.asList(tcpListenerPolicies).toString());
            }
        } catch (Exception e) {
            mve.addError(460,
                e.getMessage());
            throw mve;
        }

        String login = policy.getLocalUserName();

        if (StringUtils.isEmpty((CharSequence) login)) {
            mve.addError(410,
                ResourceBundleWrapper.LOGGING
                .getString("CM_FTPUP_UNAME_BLANK"));
        } else {
            String[] policyNames = getFtpUserReferenceNames();
            String name = policy.getDisplayName();
            for (String pn : policyNames) {
                FtpUserPolicy p = manager.getFtpUserPolicy(pn);
                String dn = p.getDisplayName();
                String otherLogin = p.getLocalUserName();

                // A referenced policy with the same display name as the candidate is skipped, so a
                // policy is not counted against itself. Any other policy with an identical local
                // user name adds error 400 naming that policy. The login comparison is exact and
                // case-sensitive.
                if (!dn.equals(name) && otherLogin.equals(login)) {
                  Object[] args = { dn };
                    mve.addError(400,
                        ResourceBundleWrapper.LOGGING.getString(
                        "CM_FTPUP_UNAME_UNIQUE", args));
                }
            }
        }

        NetworkInterfacePolicy nip = NetworkInterfacePolicy
            .getNetworkInterfacePolicy();
        // In the case there is not a NIC Policy assumed Physical mode
        if (nip == null) {
            if (mve.getErrCount() > 0) {
                throw mve;
            }
            return;
        }

        try {
            final String rpeerIP = policy.getRemoteServerIp();
            nip.checkMgmtIpConflict(rpeerIP);
        }
        catch (ValidationException e) {
            mve.addError(440, e.getMessage());
        }

        if (mve.getErrCount() > 0) {
            throw mve;
        }
    }

    /**
     * Add FTP user policy.
     *
     * @param policy
     *            FTP user policy
     * @throws ValidationException
     *             if there's validation error
     */
    public void addFtpUserPolicy(FtpUserPolicy policy)
        throws ValidationException {
        // A display name that is already linked is refused with code 470 before any other check
        // runs.
        String displayName = policy.getDisplayName();
        if (_ftpUserPolicyNames.containsKey(displayName)) {
            throw new MultiFieldValidationException(
                470,
                ResourceBundleWrapper.LOGGING
                    .getString("CM_FTPUP_POLICY_EXISTS"));
        }

        validateUserPolicy(policy);
        // Only the link from display name to reference name is stored here. The policy object
        // itself is reached through CommunicationManager by its reference name.
        _ftpUserPolicyNames.put(displayName, policy.getReferenceName());
    }

    /**
     * Removes FTP user policy.
     *
     * @param displayName
     *            FTP user policy display name
     * @throws ValidationException
     *             if there's validation error
     */
    public void removeFtpUserPolicy(String displayName)
        throws ValidationException {
        // Removing an unknown display name raises an error rather than doing nothing.
        if (_ftpUserPolicyNames.containsKey(displayName)) {
            _ftpUserPolicyNames.remove(displayName);
        } else {
            throw new ValidationException(ERR_POLICY_NOT_FOUND);
        }
    }

    /**
     * Checks if contains ftp user policy.
     *
     * @param displayName
     *            ftp user policy display name
     * @return true if contains ftp user policy, otherwise false
     */
    public boolean containsFtpUserPolicy(String displayName) {
        return _ftpUserPolicyNames.containsKey(displayName);
    }

    /**
     * Checks if there is FTP user with specified local user name.
     *
     * @param localUserName
     *            local user name
     * @return true if FTP user with specified local user name exists,otherwise
     *         false
     */
    public boolean containsLocalUserName(String localUserName) {
        final CommunicationManager manager = CommunicationManager.getInstance();
        String[] policyNames = getFtpUserReferenceNames();
        boolean found = false;

        for (String pn : policyNames) {
            FtpUserPolicy policy = manager.getFtpUserPolicy(pn);
            // Local user names are compared exactly, case included, and the scan stops at the
            // first match.
            if (policy.getLocalUserName().equals(localUserName)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Checks if has ftp user policies.
     *
     * @return true if has ftp user policies, otherwise false
     */
    public boolean hasFtpUserPolicies() {
        return _ftpUserPolicyNames.size() > 0;
    }

    /**
     * Gets the ftp user policy display names.
     *
     * @return the ftp user policy display names
     */
    public String[] getFtpUserPolicyDisplayNames() {
        return _ftpUserPolicyNames.keySet().toArray(new String[0]);
    }

    /**
     * Gets the ftp user reference name.
     *
     * @param displayName
     *            the ftp user display name
     * @return the ftp user reference name
     */
    public String getFtpUserReferenceName(String displayName) {
        // Returns null for a display name that is not linked.
        return _ftpUserPolicyNames.get(displayName);
    }

    /**
     * Gets the ftp user reference names.
     *
     * @return the ftp user reference names
     */
    @DependsOn(type = FtpUserPolicy.class)
    public String[] getFtpUserReferenceNames() {
        // Order follows insertion while the map is a LinkedHashMap, as created in the constructor
        // and in clone.
        return _ftpUserPolicyNames.values().toArray(new String[0]);
    }

    /**
     * Gets map of ftp user policy names.
     *
     * @return the ftp user policy names
     */
    public Map<String, String> getFtpUserPolicyNames() {
        // Returns the live map, so changes made through it bypass the duplicate and validation
        // checks in addFtpUserPolicy.
        return _ftpUserPolicyNames;
    }

    /**
     * Sets map of ftp user policy names.
     *
     * @param names
     *            the ftp user policy names to set
     */
    public void setFtpUserPolicyNames(Map<String, String> names) {
        // The given map is stored as is, not copied, so later changes by the caller show through.
        // Whether display names keep insertion order depends on the type of map passed in.
        _ftpUserPolicyNames = names;
    }

    /**
     * Deprecated setter to aid in XML deserialization.
     * @param policies
     *            array of user policies
     */
    @Deprecated
    public void setFtpUserPolicies(FtpUserPolicy[] policies) {
        for (FtpUserPolicy policy : policies) {
            // Legacy inline policies are keyed by reference name, so a repeated reference name
            // keeps only the last entry. They stay here until upgrade moves them to
            // CommunicationManager.
            _ftpUserPolicies.put(policy.getReferenceName(), policy);
        }

        setMarkedToBeSaved(true);
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void doValidate(String displayName)
        throws MultiFieldValidationException {
        MultiFieldValidationException te = new MultiFieldValidationException();

        // The base validation runs first; if it throws, none of the checks below are reported.
        super.doValidate(displayName);

        String remoteIp = this.getRemoteServerIp();
        
        // The management address conflict is checked only on an appliance. It is reported with
        // ERROR_CODE_REMOTE_IP_CONFLICT alongside any other errors rather than thrown alone.
        if (SystemUtil.isAppliance()) {
	        try {
	            validateRemoteAddr(remoteIp);
	        } catch (ValidationException ve) {
	            te.addError(ERROR_CODE_REMOTE_IP_CONFLICT, ve.getMessage());
	        }
        }

        // forbid PGP + XML
        if (isProcessAsXml() && (!StringUtils.isEmpty((CharSequence) getGetPgpPolicy())
            || !StringUtils.isEmpty((CharSequence) getPutPgpPolicy()))) {
            // An empty PGP policy name counts as no policy, so XML processing passes this check
            // when both names are empty.
            te.addError(ERROR_CODE_XML_PGP_EXCLUSIVE, ERR_XML_PGP_EXCLUSIVE);
        }

        if (this.getPreventUserHostSyntax()) {
            if (StringUtils.isEmpty((CharSequence) remoteIp)) {
                te.addError(ERROR_CODE_REMOTE_IP_REQUIRED,
                    ERR_REMOTE_IP_REQUIRED);
            }
            if (StringUtils.isEmpty((CharSequence) this.getRemoteServerPortStr())) {
                te.addError(ERROR_CODE_REMOTE_PORT_REQUIRED,
                    ERR_REMOTE_PORT_REQUIRED);
            }
        }

        // Every check above runs before anything is thrown, so one exception lists all the failing
        // rules.
        if (te.getErrCount() > 0) throw te;
    }
    
    private static void validateRemoteAddr(String ip) throws ValidationException {
    final String rpeerIP = ip;
        NetworkInterfacePolicy nip = NetworkInterfacePolicy
                .getNetworkInterfacePolicy();
        // skip the check when there is no network interface policy
        if (nip != null) {
	        nip.checkMgmtIpConflict(rpeerIP);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkEnableAllowed()
        throws ValidationException {
        super.checkEnableAllowed();
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public String getListenerProtocolString() {
        return "ftp";
    }

    /**
     * @return ftp as protocol string
     */
    public String getRemoteProtocolString() {
        return "ftp";
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public boolean canPairWithRemote(String protocol) {
        // Only "ftp" pairs, in any letter case; "ftps" or any other protocol does not.
        return "ftp".equalsIgnoreCase(protocol);
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public String getDefaultNamePrefix() {
        return DEFAULT_NAME_PREFIX;
    }

    /**
     * @return name of the first class on the call stack other than this
     *         one, or an empty string
     */
    private String getCallerClassName() {
        // The stack is walked from the innermost frame. Every frame whose class name equals the
        // runtime class name exactly is skipped, which covers this method, validateCons,
        // setFtpNumCons and the constructor. Nested or anonymous classes carry different names and
        // so count as callers. If no other frame exists, the empty string is returned; it does not
        // end with "FtpServerAction", so the clamping path applies.
        StackTraceElement[] stElements = new Throwable().getStackTrace();
        String className = "";

        for (StackTraceElement ste : stElements) {
            String steName = ste.getClassName();
            if (!steName.equals(this.getClass().getName())) {
                className = steName;
                break;
            }
        }
        return className;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    @XmlTransient
    public final String getErrorTemplateName() {
        // Overridden only to add @XmlTransient, which keeps the error template name out of the XML
        // form.
        return super.getErrorTemplateName();
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    @XmlTransient
    public String getAclPolicyName() {
        // Likewise kept out of XML; the client IP ACL policy is held separately in _ipAclPolicy.
        return super.getAclPolicyName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ListenerPeer getPeer() {
        // The listener receives a clone, so later edits to this policy do not reach a listener
        // built from an earlier peer.
        return new FtpListener((FtpPolicy) this.clone());
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    @ApiModelProperty
    @XmlElement
    public String getComment() {
        // Overridden to expose the comment as an XML element and an API model property.
        return super.getComment();
    }

    /**
     * Queries override passive remote ip.
     *
     * @return true if remote ip is overriden, otherwise falses.
     */
    @ApiModelProperty
    @XmlElement(name = "passvIpOverride")
    public final boolean isOverridePasvIp() {
        return _overridePasvIp;
    }

    /**
     * Sets passive remote ip override.
     *
     * @param use
     *            remote ip override to set. true if use remote ip override,
     *            otherwise false.
     */
    public final void setOverridePasvIp(boolean use) {
        _overridePasvIp = use;
    }

    /**
     * Gets passive data transfer IP address.
     *
     * @return passive data transfer IP address
     */
    @ApiModelProperty
    @XmlElement
    public final String getPasvIp() {
        return _pasvIp;
    }

    /**
     * sets passive data transfer IP address.
     *
     * @param ip
     *            passive data transfer IP address to set
     * @throws ValidationException
     *             if there's validation error
     */
    public final void setPasvIp(String ip)
        throws ValidationException {
        // A null or empty argument leaves the current passive IP unchanged, so this setter cannot
        // clear it.
        if (!StringUtils.isEmpty((CharSequence) ip)) {
            int flags = 1;
            if (!AddressValidator.isAcceptableHost(ip, true)) {
        throw new ValidationException(ResourceBundleWrapper.LOGGING
            .getString("CM_SP_IP_INVALID"));
            }
            _pasvIp = ip;
        }
    }

    /**
     * Gets remote IP address.
     *
     * @return remote IP address
     */
    @Host
    @ApiModelProperty
    @XmlElement(name = "remoteServer")
    public final String getRemoteIp() {
        return _remoteIp;
    }

    /**
     * Sets remote IP address.
     *
     * @param ip
     *            remote IP address to set
     */
    public final void setRemoteIp(String ip) {
        // Writes the same field and uses the same XML element name ("remoteServer") as
        // setRemoteServerIp, but stores the value without validating or trimming it.
        _remoteIp = ip;
    }

    /**
     * Sets remote port.
     *
     * @param port
     *            remote port to set
     */
    @Deprecated
    public final void setRemotePort(int port) {
        try {
            // The checked ValidationException is rethrown as an IllegalArgumentException with the
            // original as its cause, since this setter declares no checked exception.
            setRemoteServerPort(port);
        } catch (ValidationException e) {
            throw new IllegalArgumentException(e);
        }
        setMarkedToBeSaved(true);
    }

    /**
     * Gets policy to use on files received by the controller.
     *
     * @return policy to use on files received by the controller
     */
    public final String getPgpGetPolicy() {
        // Shares _pgpGetPolicy with getGetPgpPolicy; only that getter is serialized and declares
        // the PGP dependency.
        return _pgpGetPolicy;
    }

    /**
     * set policy to use on files received by the controller.
     *
     * @param name
     *            policy name to use on files received by the controller
     */
    public final void setPgpGetPolicy(String name) {
        _pgpGetPolicy = name;
    }

    /**
     * Gets policy to use on files sent by the controller.
     *
     * @return policy to use on files sent by the controller
     */
    public final String getPgpPutPolicy() {
        // Shares _pgpPutPolicy with getPutPgpPolicy; only that getter is serialized and declares
        // the PGP dependency.
        return _pgpPutPolicy;
    }

    /**
     * Sets policy to use on files sent by the controller.
     *
     * @param name
     *            policy to use on files sent by the controller
     */
    public final void setPgpPutPolicy(String name) {
        _pgpPutPolicy = name;
    }

    /**
     * Sets mode of compression.
     *
     * @param modeId
     *            mode of compression to set
     */
    @Deprecated
    public final void setCompressGetMode(int modeId) {
        // Sets the same field as setGetCompressionMode and rejects unknown ids the same way.
        CompressionMode mode = CompressionMode.getById(modeId);
        if (mode == null) {
            throw new IllegalArgumentException();
        }
        this.setGetCompressionModeEnum(mode);
        setMarkedToBeSaved(true);
    }

    /**
     * Sets mode of compression.
     *
     * @param modeId
     *            mode of compression to set
     */
    @Deprecated
    public final void setCompressPutMode(int modeId) {
        // Sets the same field as setPutCompressionMode and rejects unknown ids the same way.
        CompressionMode mode = CompressionMode.getById(modeId);
        if (mode == null) {
            throw new IllegalArgumentException();
        }
        this.setPutCompressionModeEnum(mode);
        setMarkedToBeSaved(true);
    }

    /**
     * Queries usage of passive data transfer IP.
     *
     * @return true if use passive data transfer IP; otherwise false
     */
    @ApiModelProperty
    @XmlElement
    public final boolean isUsePasvIp() {
        return _usePasvIp;
    }

    /**
     * Sets usage of passive data transfer IP.
     *
     * @param use
     *            usage of passive data transfer IP to set. true if use passive
     *            data transfer IP, otherwise false.
     */
    public final void setUsePasvIp(boolean use) {
        _usePasvIp = use;
    }

    /**
     * Returns remote ftps mode.
     *
     * @return the remote ftps mode
     */
    @ApiModelProperty
    @XmlElement
    @EnumValue(FtpsMode.class)
    public FtpsMode getRemoteFtpsMode() {
        return _remoteFtpsMode;
    }

    /**
     * Sets remote ftps mode.
     *
     * @param mode
     *            the remote ftps mode to set
     */
    public void setRemoteFtpsMode(FtpsMode mode) {
        _remoteFtpsMode = mode;
    }

    /**
     * @return the retrieved Client IP ACL Policy
     */
    @DependsOn(type = IpAclPolicy.class)
    public String getIpAclPolicy() {
        return _ipAclPolicy;
    }

    /**
     * @param policy
     *            the Client IP ACL Policy to set
     */
    public void setIpAclPolicy(String policy) {
        this._ipAclPolicy = policy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getDisplayParameterMap() {
        final Map<String, String> map = super.getDisplayParameterMap();

        // process as XML
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_PROCESS_AS_XML"),
            LogUtils.yesNo(isProcessAsXml()));

        // FTP user policy rule
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_USER_POLICY_RULE"),
            ResourceBundleWrapper.LOGGING
            .getString(
                "FTPP_USER_POLICY_RULE_CHOICE", getFtpUserModeEnum().getId()));

        // Listener IP Address
        String listenerIpAddress = getListenerIp();
        // When the device IP is in use, the configured listener address is replaced by a fixed
        // label.
        if (isUseDeviceIp()) {
            listenerIpAddress = ResourceBundleWrapper.LOGGING
                .getString("FTPP_DEVICE_IP");
        }
        map.put(ResourceBundleWrapper.LOGGING
                .getString("FTPP_LISTENER_IP"), listenerIpAddress);


        // listener port
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_LISTENER_PORT"), getListenerPortStr());

        // Client IP ACL Policy
        map.put(ResourceBundleWrapper.LOGGING
      .getString("FTPP_CLIENT_IP_ACL_POLICY"), this.getIpAclPolicy());

        // Listener Read Timeout (in minutes)
        final int thirdChoice = (int) TimeUnit.MILLISECONDS
                .toMinutes(this.getListenerReadTimeout());

        // The timeout is held in milliseconds and shown in whole minutes, truncated: 90000 ms
        // shows as 1 and 30000 ms as 0.
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_LISTENER_READ_TIMEOUT"),
            Integer.toString(thirdChoice));

        // override passive IP
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_OVERRIDE_PASV_IP"),
            LogUtils.yesNo(isOverridePasvIp()));

        // passive IP
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_PASV_IP"), getPasvIp());

        // "Enabled" is derived from the start port alone. A start of 0 means no passive range, and
        // only a positive start adds the line showing start and end.
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_PASV_RANGES_ENABLED"),
            LogUtils.yesNo((getStartPasvPort() > 0)));

        if (getStartPasvPort() > 0) {
            map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_PASV_PORT_RANGE"),
            ResourceBundleWrapper.LOGGING
            .getString("FTPP_PASV_PORT_RANGE_CHOICE",
                    new Object[] { Integer.toString(getStartPasvPort()),
                    Integer.toString(getEndPasvPort()) }));
        }

        // SSL/TLS listener
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_LISTENER_FTP_OVER_SSL_TLS"), LogUtils
            .yesNo(isSecureListener()));

        // SSL/TLS Listener Initiation Policy name
        final String listenerEpkx = getListenerInitiationPolicy();
        // A null SSL policy name is shown as an empty string; the instance initializer already
        // starts these names as empty.
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_SSL_LISTENER_INITIATION_POLICY"),
            (listenerEpkx == null) ? "" : listenerEpkx);

        // SSL/TLS Listener Termination Policy name
        final String listenerEpkn = getListenerTerminationPolicy();
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_SSL_LISTENER_TERMINATION_POLICY"),
            (listenerEpkn == null) ? "" : listenerEpkn);

        // Listener FTPS Mode
        final FtpsMode listenerFtpsMode = getListenerFtpsMode();
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_LISTENER_MODE"),
            ResourceBundleWrapper.LOGGING.getString("FTPP_MODE_"
            + listenerFtpsMode.name()));

        // Prevent user
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_PREVENT_USER"),
            LogUtils.yesNo(getPreventUserHostSyntax()));

        // Remote server
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_REMOTE_SERVER"),
            getRemoteServerIp());

        // Remote Port
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_REMOTE_PORT"), getRemoteServerPortStr());

        // use passive IP
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_USE_PASV_IP"),
            LogUtils.yesNo(isUsePasvIp()));

        // SSL/TLS Remote
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_REMOTE_FTP_OVER_SSL_TLS"),
            LogUtils.yesNo(isSecureRemote()));

        // SSL/TLS Remote Initiation Policy name
        final String remoteEpkx = getRemoteInitiationPolicy();
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_SSL_REMOTE_INITIATION_POLICY"),
            (remoteEpkx == null) ? "" : remoteEpkx);

        // SSL/TLS Remote Termination Policy name
        final String remoteEpkn = getRemoteTerminationPolicy();
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_SSL_REMOTE_TERMINATION_POLICY"),
            (remoteEpkn == null) ? "" : remoteEpkn);

        // Remote FTPS Mode
        final FtpsMode remoteFtpsMode = getRemoteFtpsMode();
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_REMOTE_MODE"),
            ResourceBundleWrapper.LOGGING.getString("FTPP_MODE_"
            + remoteFtpsMode.name()));

        // PGP get policy
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_OPENPGP_GET"),
            getGetPgpPolicy());

        // PGP put policy
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_OPENPGP_PUT"),
            getPutPgpPolicy());

        // compression get mode
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_COMPRESSION_GET"),
            getGetCompressionModeEnum().getName());

        // compression put mode
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_COMPRESSION_PUT"),
            getPutCompressionModeEnum().getName());

        // comment
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_COMMENT"), getComment());

        // enabled
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_ENABLED"), LogUtils.yesNo(getEnabled()));

        // FTP user policies list
        map.put(ResourceBundleWrapper.LOGGING
            .getString("FTPP_FTP_USER_POLICIES"),
            StringUtils.join((Object[]) getFtpUserPolicyDisplayNames()));

        return map;
    }

    /**
     * Make a deep copy (clone) of the FtpPolicy
     * @return a clone of FtpPolicy
     */
    @Override
    public FtpPolicy clone() {
        // The name map is copied, so adding or removing user policies on the clone leaves this
        // policy unchanged. The legacy inline map is not carried over, and a clone starts with it
        // empty.
        FtpPolicy clone = (FtpPolicy) super.clone();
        clone._ftpUserPolicyNames = new LinkedHashMap<String, String>(
            this._ftpUserPolicyNames);
        clone._ftpUserPolicies = new LinkedHashMap<String, FtpUserPolicy>();

        return clone;
    }
    
    /**
     * Upgrades to latest version.
     */
    @Override
  public final void upgrade() {
        // Converts user policies held inline by older data (filled through setFtpUserPolicies)
        // into separately managed policies. Each one gets a fresh reference name generated from
        // its old one, is registered with CommunicationManager, and is then linked here by display
        // name.
        final Collection<FtpUserPolicy> policies = _ftpUserPolicies.values();
        final CommunicationManager manager = CommunicationManager.getInstance();
  
        for (FtpUserPolicy policy : policies) {
              // A failure on one policy is printed and the loop carries on, so one bad entry does
              // not stop the others from being converted.
              try {
                String rn = policy.getReferenceName();
                policy.setReferenceName(ManagedObjectSupport
                .generateNameFrom(FtpUserPolicy.class, rn));
                manager.addFtpUserPolicy(policy);
                addFtpUserPolicy(policy);
        
                setMarkedToBeSaved(true);
              } catch (Exception e) {
                  e.printStackTrace();
              }
          }
        
        // Legacy entries are dropped only when the policy is marked to be saved.
        // setFtpUserPolicies and the other deprecated setters already set that flag, so the map is
        // cleared even if no entry was converted.
        if (isMarkedToBeSaved()) {
            _ftpUserPolicies.clear();
        }
   }

    /**
     * {@inheritDoc}
     */
    @Override
    public Protocol getNetworkProtocol() {
        return Protocol.FTP;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public ListenerEndpoint getServerPolicyInfo() {
        // Initialize the policy info with the base values
        ListenerEndpoint policyInfo = super.getServerPolicyInfo();
        // Add in the remote host/port
        policyInfo.setRemoteHost(getRemoteServerIp());
        policyInfo.setRemotePort(getRemoteServerPort());
        
        // The remote protocol string, "ftp", doubles as the context path.
        policyInfo.setContextPath(getRemoteProtocolString());

        return policyInfo;
    }

    /**
     * SSL/TLS policy names and FTPS modes.
     */
    private String _listenerInitiationPolicy;
    private String _listenerTerminationPolicy;
    private String _remoteInitiationPolicy;
    private String _remoteTerminationPolicy;
    /**
     * Both FTPS modes start as explicit.
     */
    private FtpsMode _listenerFtpsMode = FtpsMode.EXPLICIT;
    private FtpsMode _remoteFtpsMode = FtpsMode.EXPLICIT;

    /*
     * The names of the SSL/TLS policies
     */
    {
      // Runs before the constructor body, so the four SSL policy names start as empty strings
      // rather than null.
      _listenerInitiationPolicy = "";
      _listenerTerminationPolicy = "";
      _remoteInitiationPolicy = "";
      _remoteTerminationPolicy = "";
    }

    /**
     * override PASV IP.
     */
    private boolean _overridePasvIp;

    /**
     * PASV IP.
     */
    private String _pasvIp;

    /**
     * use PASV Ip.
     */
    private boolean _usePasvIp = true;

    /**
     * PASV port range.
     */
    private int _startPasvPort;
    private int _endPasvPort;

    /**
     * name of Client IP ACL Policy.
     */
    private String _ipAclPolicy = "Unrestricted";

    /**
     * the remote IP address.
     */
    private String _remoteIp;

    /**
     * pgp get policy name.
     */
    private String _pgpGetPolicy;

    /**
     * pgp put policy name.
     */
    private String _pgpPutPolicy;

    /**
     * get compression mode.
     */
    private CompressionMode _getCompressionMode;

    /**
     * put compression mode.
     */
    private CompressionMode _putCompressionMode;

    /**
     * prevent user@host syntax.
     */
    private boolean _preventUserHostSyntax;

    /**
     * process as xml.
     */
    private boolean _processAsXml;

    /**
     * map of ftp user policies, indexed by respective reference name.
     */
    private Map<String, FtpUserPolicy> _ftpUserPolicies;

    /**
     * map of ftp user reference names indexed by display name.
     */
    private Map<String, String> _ftpUserPolicyNames;

    /*
     * Enable SSL protocol for listener
     */
    private boolean _secureListener;

    /*
     * Enable SSL protocol for remote
     */
    private boolean _secureRemote;

    /**
     * ftp user mode, see {@link FtpUserMode}
     */
    private FtpUserMode _ftpUserMode;

    /**
     * number of ftp connections.
     */
    private int _ftpNumCons;

    /**
     * remote server port.
     */
    private int _remoteServerPort;

}
