/*
 * Configures an SMTP remote: the outbound server and port, optional SSL initiation and login
 * credentials, and how the sender, recipient and subject of outgoing mail are obtained. Each of
 * those three is either a fixed value or read from a named attribute. A SubType marks the remote's
 * usage and decides which of those values validation requires, as well as the default name prefix.
 * The no-argument constructor sets static sources, the SMTP_ONLY_REMOTE subtype, port 25 and a
 * from address built from the device WAN IP. The SubType constructor then replaces the subtype and
 * generates a name. Enabling is refused in FIPS mode, and getPeer wraps a clone in a new
 * SmtpRemoteHandler.
 */
package com.ralreza.server.listener.smtp;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ValidationException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.AbstractTcpRemotePolicy;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.security.ProtectedString;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.util.IdentifiableEnum;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.EnumUtils;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.MessageKeyedEnum;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.constraints.EnumValue;
import com.wordnik.swagger.annotations.ApiModelProperty;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@TaskLink(url = SmtpRemotePolicy.LINK_URL)
@ObjectType(displayKey = "SMTP_REMOTE_TYPE")
@XmlRootElement(name = "smtpRemotePolicy")
@XmlType(name = "")
@PolicyAccess(resourceName = "smtpRemotePolicies")
public class SmtpRemotePolicy extends AbstractTcpRemotePolicy {
    /**
     * Usage type of a remote configuration.
     */
    public enum SubType implements IdentifiableEnum<SubType>, MessageKeyedEnum<SubType> {

        /**
         * setSubTypeEnum rejects this value. If it reaches doValidate anyway, it falls to the
         * default branch and records error 700.
         */
        UNCONFIGURED(-1, "SUB_TYPE_UNCONFIGURED"),

        SMTP_ONLY_REMOTE(0, "SUB_TYPE_SMTP_ONLY_REMOTE"),

        PROTOCOL_MIX_REMOTE(1, "SUB_TYPE_PROTOCOL_MIX_REMOTE"),

        SMTP_RESPONSE(2, "SUB_TYPE_SMTP_RESPONSE");

        /**
         * The id is what setSubType passes to getById; for example, 1 maps to PROTOCOL_MIX_REMOTE.
         */
        private final int _id;
        /**
         * Resource key that getDisplayParameterMap resolves to the usage-type label.
         */
        private final String _messageKey;

        private SubType(int id, String messageKey) {
            this._id = id;
            this._messageKey = messageKey;
        }

        @Override
        public final int getId() {
            return _id;
        }

        @Override
        public String getMessageKey() {
            return _messageKey;
        }

        /**
         * Looks up the constant by id through EnumUtils. setSubType hands the result straight to
         * setSubTypeEnum, which throws if it is null or UNCONFIGURED.
         */
        public static final SubType getById(int id) {
            return EnumUtils.findById(SubType.class, id);
        }
    }

    public static final String DEFAULT_NAME_PREFIX = "SmtpRemotePolicy";
    /**
     * Used instead of DEFAULT_NAME_PREFIX when the subtype is SMTP_RESPONSE.
     */
    public static final String DEFAULT_RESP_NAME_PREFIX = "SmtpResponsePolicy";

    /**
     * Default port for smtp.
     */
    public static final int DEFAULT_REMOTE_SERVER_PORT = 25;

    /**
     * Default port for smtps.
     */
    public static final int DEFAULT_REMOTE_SERVER_SSL_PORT = 465;
    /**
     * Url for smtp remote edit wizard
     */
    public static final String LINK_URL = "/webadmin/smtp/smtpRemoteWizard/%s";

    /**
     * Static from address
     */
    private String _fromAddress = "";

    /**
     * Source of the from address
     */
    private ValueSource _senderSource;

    /**
     * Attribute holding the sender address
     */
    private String _senderAttribute;

    /**
     * Static to address
     */
    private String _toAddress = "";

    /**
     * Source of the to address
     */
    private ValueSource _recipientSource;

    /**
     * Attribute holding the recipient address
     */
    private String _recipientAttribute;

    /**
     * The cc part of the recipient.
     */
    private String _ccAttribute;

    /**
     * The bcc part of the recipient.
     */
    private String _bccAttribute;

    /**
     * The subject of the email.
     */
    private String _subject = "";

    /**
     * Chooses whether the subject is _subject or comes from the attribute named in
     * _subjectAttribute; the constructor sets it to STATIC.
     */
    private ValueSource _subjectSource;

    /**
     * Attribute name used when _subjectSource selects the attribute source.
     */
    private String _subjectAttribute;

    /**
     * SMTP auth user policy name
     */
    private String _smtpAuthUserPolicy;

    /**
     * Usage type of the remote policy
     */
    private SubType _subTypeEnum;

    /*
     * embedded support for SSL tunnel
     */
    private boolean _sslEnabled;
    /**
     * Name of the SslInitiationPolicy used when _sslEnabled is set; the display map shows it only
     * then.
     */
    private String _sslInitiationPolicy;

    /**
     * Authentication fields
     */
    private boolean _authenticate;
    private String _username;
    /**
     * Stored wrapped in ProtectedString; getPassword unwraps it and returns null while it is
     * unset.
     */
    private ProtectedString _password;

    /**
     * Instantiates a new smtp remote policy. Default values are set for various properties.
     */
    public SmtpRemotePolicy() {
        try {
            // The sources are assigned directly. The subtype and port go through setters inside
            // the try, and a ValidationException from them is printed rather than propagated.
            _senderSource = ValueSource.STATIC;
            _recipientSource = ValueSource.STATIC;
            _subjectSource = ValueSource.STATIC;
            setSubTypeEnum(SubType.SMTP_ONLY_REMOTE); // set default sub type
            setRemoteServerPort(DEFAULT_REMOTE_SERVER_PORT); // set default port
            // Replaces the empty initial _fromAddress with the localized default filled in with
            // the device WAN IP.
            setDefaultFromAddress(); // sets the default from address from the device ip
        } catch (ValidationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Constructor using the type of SubType to set as the default policy's sub type. The policy name is generated
     * from the default name prefix.
     * 
     * @param deviceSubType
     *            - The remote policy's sub type.
     */
    public SmtpRemotePolicy(SubType deviceSubType) {
        // Runs the no-argument constructor first, so every default is in place before the subtype
        // is replaced.
        this();
        try {
            // Assigned directly, so the null and UNCONFIGURED checks of setSubTypeEnum do not
            // apply. It must come before the next line, which reads it through
            // getDefaultNamePrefix; for example, SMTP_RESPONSE yields a name generated from
            // SmtpResponsePolicy.
            this._subTypeEnum = deviceSubType;
            String prefix = ManagedObjectSupport.generateNameFrom(getClass(), getDefaultNamePrefix());
            // The generated name becomes both the reference name and the display name. Any
            // exception in this block is printed, and the object keeps the defaults already set.
            setReferenceName(prefix);
            setDisplayName(prefix);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkEnableAllowed() throws ValidationException {
        // Inherited checks run first; after that FIPS mode blocks enabling, as it does for the
        // listener.
        super.checkEnableAllowed();
        if (FipsManager.getInstance().isFipsMode()) {
            final String fipsError = ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_FIPS_RESTRICTED");
            throw new ValidationException(fipsError);
        }
    }

    @Deprecated
    public void setSubType(int subType) throws ValidationException {
        // Marks the object to be saved before converting the id, so the mark stays set even when
        // the id is rejected.
        setMarkedToBeSaved(true);
        setSubTypeEnum(SubType.getById(subType));
    }

    @ApiParam(defaultValue = "SMTP_ONLY_REMOTE")
    @ApiModelProperty
    @EnumValue(SubType.class)
    @XmlElement(name = "subType")
    public SubType getSubTypeEnum() {
        return _subTypeEnum;
    }

    public void setSubTypeEnum(SubType subType) throws ValidationException {
        // Rejects null and UNCONFIGURED and keeps the previous subtype; every other constant is
        // stored.
        if (subType != null && subType != SubType.UNCONFIGURED) {
            this._subTypeEnum = subType;
        } else {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_INVALID_SUBTYPE"));
        }
    }

    /**
     * Return the "from address", used when sending emails out.
     * 
     * @return Internet email address.
     */
    public String getFromAddress() {
        return _fromAddress;
    }

    /**
     * Set the "from address", used when sending emails out.
     * 
     * @param fromAddress
     *            Internet email address.
     */
    public void setFromAddress(final String fromAddress) {
        this._fromAddress = fromAddress;
    }

    /**
     * Return the "to address", used when sending emails out.
     * 
     * @return Internet email address.
     */
    @ApiModelProperty
    @XmlElement
    public String getToAddress() {
        return _toAddress;
    }

    /**
     * Set the "to address", used when sending emails out.
     * 
     * @param toAddress
     *            Internet email address.
     */
    public void setToAddress(final String toAddress) throws ValidationException {
        // Empty input clears the address to an empty string. Any other input must pass
        // AddressValidator, or a ValidationException naming it is thrown and the old value is
        // kept. The from address, by contrast, is stored without this check.
        if (StringUtils.isEmpty(toAddress)) {
            this._toAddress = "";
        } else if (AddressValidator.isValidEmailAddress(toAddress)) {
            this._toAddress = toAddress;
        } else {
            throw new ValidationException(
                    ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_INVALID_TO_ADDRESS", toAddress));
        }
    }

    /**
     * The source and attribute setters store values without checks; doValidate is where a missing
     * value for the chosen source is caught.
     */
    public void setRecipientSource(ValueSource recipientSource) {
        this._recipientSource = recipientSource;
    }

    public ValueSource getRecipientSource() {
        return _recipientSource;
    }

    public void setRecipientAttribute(String recipientAttribute) {
        this._recipientAttribute = recipientAttribute;
    }

    public String getRecipientAttribute() {
        return _recipientAttribute;
    }

    public void setSenderSource(ValueSource senderSource) {
        this._senderSource = senderSource;
    }

    public ValueSource getSenderSource() {
        return _senderSource;
    }

    public void setSenderAttribute(String senderAttribute) {
        this._senderAttribute = senderAttribute;
    }

    public String getSenderAttribute() {
        return _senderAttribute;
    }

    public void setSubjectSource(ValueSource subjectSource) {
        this._subjectSource = subjectSource;
    }

    public ValueSource getSubjectSource() {
        return _subjectSource;
    }

    public void setSubjectAttribute(String subjectAttribute) {
        this._subjectAttribute = subjectAttribute;
    }

    public String getSubjectAttribute() {
        return _subjectAttribute;
    }

    public void setCcAttribute(String ccAttribute) {
        this._ccAttribute = ccAttribute;
    }

    public String getCcAttribute() {
        return _ccAttribute;
    }

    public void setBccAttribute(String bccAttribute) {
        this._bccAttribute = bccAttribute;
    }

    public String getBccAttribute() {
        return _bccAttribute;
    }

    /**
     * Not included in the display map or in validation.
     */
    public String getSmtpAuthUserPolicy() {
        return _smtpAuthUserPolicy;
    }

    public void setSmtpAuthUserPolicy(String smtpAuthUserPolicy) {
        this._smtpAuthUserPolicy = smtpAuthUserPolicy;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isSslEnabled() {
        return _sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this._sslEnabled = sslEnabled;
    }

    @ApiModelProperty
    @XmlElement
    @DependsOn(type = SslInitiationPolicy.class, methodName = "isSslEnabled", dependencyType = DependencyType.STRONG)
    public String getSslInitiationPolicy() {
        return _sslInitiationPolicy;
    }

    public void setSslInitiationPolicy(String sslInitiationPolicy) {
        this._sslInitiationPolicy = sslInitiationPolicy;
    }

    /**
     * The authentication accessors are final, so subclasses cannot change how credentials are read
     * or stored.
     */
    public final boolean isAuthenticate() {
        return _authenticate;
    }

    public final void setAuthenticate(boolean authenticate) {
        this._authenticate = authenticate;
    }

    public final String getUsername() {
        return _username;
    }

    public final void setUsername(String username) {
        this._username = username;
    }

    public final String getPassword() {
        return null == _password ? null : _password.getValue();
    }

    public final void setPassword(final String password) {
        // Every call, including one with null, creates a new wrapper, so after any call _password
        // itself is non-null.
        this._password = new ProtectedString(password);
    }

    /**
     * Subject of the email.
     * 
     * @return the email subject
     */
    public String getSubject() {
        return _subject;
    }

    /**
     * Sets the subject in the email.
     * 
     * @param subject
     *            the new email subject
     */
    public void setSubject(String subject) {
        this._subject = subject;
    }

    public void setDefaultFromAddress() {
        // build the from address from the device WAN ip
        NetworkInterfacePolicy nip = NetworkInterfacePolicy.getNetworkInterfacePolicy();
        String deviceIp = nip.getDeviceIpWan();
        setFromAddress(ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_DEFAULT_FROM", deviceIp));
    }
    
    @Override
    public boolean isProcessResponse() {
        return false;
    }

    @Override
    public void doValidate(final String parentName) throws MultiFieldValidationException {
        // Inherited validation runs first, and any exception from it propagates before the subtype
        // checks. The required values then depend on the subtype: SMTP_RESPONSE needs a sender
        // (701), PROTOCOL_MIX_REMOTE needs a sender and a recipient (701, 702), and
        // SMTP_ONLY_REMOTE needs neither. Any other value, such as UNCONFIGURED, records 700.
        // Errors are collected first, and one exception is thrown at the end.
        MultiFieldValidationException mfe = new MultiFieldValidationException();
        super.doValidate(parentName);
        ValueSource senderSource = getSenderSource();
        switch (getSubTypeEnum()) {
        case SMTP_RESPONSE:
            // For example, with senderSource STATIC and a blank from address, 701 is added. Under
            // the attribute source it is the sender attribute that must be non-blank.
            if (isAddError(senderSource, getFromAddress(), getSenderAttribute())) {
                mfe.addError(701, ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_ERR_NO_FROM"));
            }
            break;
        case SMTP_ONLY_REMOTE:
            break;
        case PROTOCOL_MIX_REMOTE:
            if (isAddError(senderSource, getFromAddress(), getSenderAttribute())) {
                mfe.addError(701, ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_ERR_NO_FROM"));
            }
            if (isAddError(getRecipientSource(), getToAddress(), getRecipientAttribute())) {
                mfe.addError(702, ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_ERR_NO_TO"));
            }
            break;
        /*
         * any unknown type
         */
        default:
            mfe.addError(700, "The policy subtype is invalid");
        }
        if (mfe.getErrCount() > 0) {
            throw mfe;
        }
    }

    /**
     * Tests whether the value required by the given source is blank.
     * 
     * @param valueSource
     *            Static or Attribute
     * @param addressVal
     *            to or from address
     * @param attributeVal
     *            to or from attribute
     * @return True if there is an error
     */
    private boolean isAddError(ValueSource valueSource, String addressVal, String attributeVal) {
        // Only the value that matches the source is checked: STATIC checks the address, and the
        // attribute source checks the attribute name. A blank attribute is therefore accepted
        // under STATIC, and a source that is neither never counts as an error.
        if ((valueSource.isStatic() && StringUtils.isBlank(addressVal))
                || (valueSource.isAttribute() && StringUtils.isBlank(attributeVal))) {
            return true;
        }
        return false;
    }

    @Override
    public String getDefaultNamePrefix() {
        // Every subtype other than SMTP_RESPONSE, including null, falls through to
        // SmtpRemotePolicy.
        if (getSubTypeEnum() == SubType.SMTP_RESPONSE) {
            return DEFAULT_RESP_NAME_PREFIX;
        }
        return DEFAULT_NAME_PREFIX;
    }

    @Override
    public String getRemoteProtocolString() {
        return (isSslEnabled() ? "smtps" : "smtp");
    }

    @Override
    public ListenerPeer getPeer() {
        // The handler receives a clone rather than this instance.
        return new SmtpRemoteHandler(clone());
    }

    @Override
    public Protocol getNetworkProtocol() {
        return Protocol.SMTP;
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        // Adds localized rows to the inherited map. The SSL initiation row appears only while SSL
        // is on, and the username and password rows only while authentication is on, with the
        // password shown through ProtectedString.toString. Static values and attribute names are
        // both listed whatever source is chosen.
        Map<String, String> parameterMap = super.getDisplayParameterMap();
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_USAGE_TYPE"),
                ResourceBundleWrapper.LOGGING.getString(getSubTypeEnum().getMessageKey()));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_PROTOCOL"), getRemoteProtocolString());
        // Joins host and port, for example "host:25".
        String remoteServerInfo = getRemoteServerIp() + ":" + getRemoteServerPortStr();
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_REMOTE_ADDRESS_OR_HOST_NAME"),
                remoteServerInfo);
        if (isSslEnabled()) {
            parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_SSL_INITIATION_POLICY"),
                    ManagedObjectUtil.resolveDisplayName(SslInitiationPolicy.class, _sslInitiationPolicy));
        }
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_AUTHENTICATE"),
                LogUtils.yesNo(isAuthenticate()));
        if (isAuthenticate()) {
            parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_USERNAME"), getUsername());
            parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_PASSWORD"),
                    null == _password ? null : _password.toString());
        }
        // Each source row resolves the ValueSource's message key to its localized name.
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_FROM_ADDRESS_SOURCE"),
                ResourceBundleWrapper.LOGGING.getString(_senderSource.getMessageKey()));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_FROM_ADDRESS"), _fromAddress);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_FROM_ADDRESS_ATTRIBUTE"),
                _senderAttribute);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_TO_ADDRESS_SOURCE"),
                ResourceBundleWrapper.LOGGING.getString(_recipientSource.getMessageKey()));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_TO_ADDRESS"), _toAddress);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_TO_ADDRESS_ATTRIBUTE"),
                _recipientAttribute);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_CC_ATTRIBUTE"), _ccAttribute);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_BCC_ATTRIBUTE"), _bccAttribute);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_SUBJECT_SOURCE"),
                ResourceBundleWrapper.LOGGING.getString(_subjectSource.getMessageKey()));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_SUBJECT"), _subject);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_SUBJECT_ATTRIBUTE"), _subjectAttribute);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_SUBJECT"), getSubject());
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("SMTP_REMOTE_ENABLED"),
                LogUtils.yesNo(getEnabled()));
        return parameterMap;
    }

    @Override
    public SmtpRemotePolicy clone() {
        // Narrows the inherited clone to this type so getPeer can pass it on.
        return (SmtpRemotePolicy) super.clone();
    }

}
