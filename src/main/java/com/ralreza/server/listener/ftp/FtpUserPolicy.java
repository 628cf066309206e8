package com.ralreza.server.listener.ftp;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.security.PgpPolicy;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;
import java.util.logging.Level;

import javax.xml.bind.annotation.XmlTransient;

/**
 * A user policy of an FTP policy. It holds the local credentials a user
 * connects in with, and the remote server, credentials and transfer settings
 * used for that user's traffic.
 */
@TaskLink(url = FtpUserPolicy.LINK_URL)
@ListLink(url = FtpUserPolicy.LIST_LINK_URL)
@ObjectType(displayKey = "FTPUP_TYPE")
public class FtpUserPolicy extends AbstractManagedObject
{

    /**
     * Constant representing the FTP user policy identifier in the URL
     */
    public static final String LINK_URL = "/showFtpUser.do?ftpServerName=%s&oldUserName=%s";

    /**
     * Constant representing the FTP user policy list name in the URL
     */
    public static final String LIST_LINK_URL = "/showFtpServer.do?oldName=%s";

    /**
     * Minimum character length of a user name
     */
    public static final int MIN_USER_LENGTH = 4;

    /**
     * Maximum character length of a user name
     */
    public static final int MAX_USER_LENGTH = 32;

    /**
     * Maximum character length of a comment field
     */
    public static final int MAX_COMMENT_LENGTH = 1024;

    /**
     * Maximum guess limit to avoid possible infinite looping
     */
    public static final int MAX_GUESSES = 100;

    /**
     * No PGP policy
     */
    public static final String NO_POLICY = "None";

    /**
     * Name of default FTP user policy
     */
    private static final String DEFAULT_POLICY_NAME = "Default";

    /**
     * Prefix of default FTP user policy
     */
    private static final String DEFAULT_POLICY_PREFIX = "ftpuser-";

    /**
     * Default remote ip address
     */
    private static final String DEFAULT_REMOTE_IP = "10.10.10.10";

    /**
     * Default remote port
     */
    private static final String DEFAULT_REMOTE_PORT = "21";

    /**
     * Default associated get and put PGP policy
     */
    private static final String DEFAULT_PGP_POLICY = NO_POLICY;

    /**
     * Default local user name
     */
    private static final String DEFAULT_USER_1 = "user1";

    /**
     * Prefix of default user name
     */
    private static final String DEFAULT_USER_PREFIX = "user-";

    /**
     * Default remote user name
     */
    private static final String DEFAULT_USER_2 = "";

    /**
     * Default local password
     */
    private static final String DEFAULT_LOCAL_PASSWORD = "";

    /**
     * Default remote password
     */
    private static final String DEFAULT_REMOTE_PASSWORD = "";

    /**
     * Error code when the user name is not unique.
     */
    public static final int ERRCODE_UNAME_UNIQUE   = 400;

    /**
     * Error code when the user name is blank.
     */
    public static final int ERRCODE_UNAME_BLANK    = 410;

    /**
     * Error code when the remote server IP is blank.
     */
    public static final int ERRCODE_REMOTE_IP      = 440;

    /**
     * Error code when the policy already exists.
     */
    public static final int ERRCODE_POLICY_EXISTS  = 470;

    /**
     * General purpose error code
     */
    public static final int ERRCODE_GENERAL        = 460;

    /**
     * Authentication value to indicate remote/local system auth
     */
    public static final int AUTH_SYSTEM = 0;

    /**
     * Authentication value to indicate using internal database
     */
    public static final int AUTH_NONSYSTEM = 1;

    /**
     * Username credential
     */
    private String  _localUsername;

    /**
     * Password credential
     */
    private String  _localPassword;

    /**
     * Username credential
     */
    private String  _remoteUsername;

    /**
     * Password credential
     */
    private String  _remotePassword;

    /**
     * Remote server residing over the specified protocol
     */
    private String  _remoteIp;

    /**
     * Remote port residing over the specified protocol
     */
    private int _remotePort;

    /**
     * The policy to apply on get
     */
    private String _getPgpPolicy;

    /**
     * The policy to apply on put
     */
    private String _putPgpPolicy;

    /**
     * The authentication mode
     */
    private int _authLocal;

    /**
     * The authentication mode
     */
    private int _authRemote;

    /**
     * The comments
     */
    private String _comment;

    /**
     * Date created
     */
    private long _dateCreated;

    /**
     * Date last modified
     */
    private long _dateModified;

    /**
     * Remote server is secured.
     */
    private boolean _secureRemote;

    /**
     * Remote SSL initiation policy selected.
     */
    private String _remoteSslInitiationPolicy;

    /**
     * Remote SSL termination policy selected.
     */
    private String _remoteSslTerminationPolicy;

    /**
     * FTPS mode to use towards the remote server
     */
    private FtpPolicy.FtpsMode _remoteFtpsMode =
        FtpPolicy.FtpsMode.EXPLICIT;

    /**
     * Compression mode for files before they are sent for storage.
     */
    private CompressionUtils.CompressionMode _putCompressionMode;

    /**
     * Compression mode for files retrieved by the user.
     */
    private CompressionUtils.CompressionMode _getCompressionMode;

    /**
     * Override the listener's log settings.
     */
    private boolean _overrideLogSettings;

    /**
     * Policy log configuration.
     */
    private PolicyLogConfig _policyLogConfig;

    /**
     * Construct a FtpUserPolicy
     */
    public FtpUserPolicy()
    {
        // Delegates to the null branch, which fills in the fixed defaults instead of deriving
        // names and the remote address from a containing FTP policy.
        this(null);
    }

    /**
     * Construct an FtpUserPolicy
     *
     * @param ftpPolicy The associated ftpPolicy
     */
    public FtpUserPolicy(FtpPolicy ftpPolicy)
    {
        // If any setter in this block throws, the exception is only printed and the remaining
        // assignments below it are skipped. The timestamps after the block are still set.
        try
        {
            if (ftpPolicy != null)
            {
                // Picks the first unused "ftpuser-N" in the containing policy. The same value
                // becomes both the reference name and the display name, and getFtpServerName
                // relies on both names to find this policy again.
                String name = getDefaultPolicyName(ftpPolicy);
                setReferenceName(name);
                setDisplayName(name);

                // Copies the remote address from the containing policy. The port goes through the
                // string setter, so it is parsed and range-checked again.
                setRemoteServerIp(ftpPolicy.getRemoteServerIp());
                setRemoteServerPort(ftpPolicy.getRemoteServerPortStr());
                // The generated name, for example "user-0" (6 characters), fits the setter's 4 to
                // 32 character pattern rule. The timestamp fallback "user-" plus 13 digits is 18
                // characters and fits as well.
                setLocalUserName(getDefaultUserName(ftpPolicy));
            }
            else
            {
                setReferenceName(DEFAULT_POLICY_NAME);
                setDisplayName(DEFAULT_POLICY_NAME);

                setRemoteServerIp(DEFAULT_REMOTE_IP);
                setRemoteServerPort(DEFAULT_REMOTE_PORT);
                // "user1" is 5 characters and satisfies the minimum length of 4.
                setLocalUserName(DEFAULT_USER_1);
            }
            // The remote user name has no length or character rule, so the empty default is
            // accepted. The passwords are assigned directly rather than through their setters.
            setRemoteUserName(DEFAULT_USER_2);
            _localPassword          = DEFAULT_LOCAL_PASSWORD;
            _remotePassword         = DEFAULT_REMOTE_PASSWORD;
            // "None" is the value that isGetPgpPolicySet and isPutPgpPolicySet treat as no policy.
            _getPgpPolicy           = DEFAULT_PGP_POLICY;
            _putPgpPolicy           = DEFAULT_PGP_POLICY;
            _getCompressionMode     = CompressionUtils.CompressionMode.NONE;
            _putCompressionMode     = CompressionUtils.CompressionMode.NONE;
            _authLocal              = AUTH_SYSTEM;
            _authRemote             = AUTH_SYSTEM;
            // getDisplayParameterMap dereferences this config, so it must exist from construction
            // on.
            _policyLogConfig        = new PolicyLogConfig();
        }
        catch (ValidationException ve)
        {
            ve.printStackTrace();
        }

        // Both dates come from one clock read, so a new policy has equal creation and modification
        // times.
        final long now = System.currentTimeMillis();
        setCreationDate(now);
        setModificationDate(now);
    }

    /**
     * Set the username.
     *
     * @param username Username
     *
     * @throws ValidationException
     */
    public void setLocalUserName(String username) throws ValidationException
    {
        // A null name throws NullPointerException here, not ValidationException. Surrounding
        // whitespace is dropped before any check, so "  ab_c1 " is stored as "ab_c1".
        username = username.trim();
        // The pattern is checked first, so an empty or all-space name gets the invalid-user
        // message rather than the minimum-size one. For example, "abc" passes the pattern but is
        // then rejected as too short.
        if (!username.matches("[a-zA-Z0-9_-]+"))
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CM_FTPUP_INVALID_USER"));
        }
        else if (username.length() < MIN_USER_LENGTH)
        {
            throw new ValidationException(
                    ResourceBundleWrapper.LOGGING.getString("CM_FTPUP_USER_SIZE_MIN"));
        }
        else if (username.length() > MAX_USER_LENGTH)
        {
            throw new ValidationException(
                    ResourceBundleWrapper.LOGGING.getString("CM_FTPUP_USER_SIZE_MAX"));
        }

        _localUsername = username;
    }

    /**
     * Return the username.
     *
     * @return Username
     */
    @DependsOn(type = UserPolicy.class, methodName = "isLocalSystemAuth")
    public String getLocalUserName()
    {
        return _localUsername;
    }

    /**
     * Set the password.
     *
     * @param password Password
     *
     * @throws ValidationException
     */
    public void setLocalPassword(String password) throws ValidationException
    {
        // Null is stored as the empty string. Leading and trailing spaces are removed, so they
        // never form part of a password.
        if (password == null)
        {
            password = "";
        }
        _localPassword = password.trim();
    }

    /**
     * Return the password.
     *
     * @return Password
     */
    public String getLocalPassword()
    {
        return _localPassword;
    }

    /**
     * Set the user name to be used for authenticating against the remote server.
     * @param username remote user name.
     * @throws ValidationException
     */
    public void setRemoteUserName(String username)
        throws ValidationException
    {
        // A null name throws NullPointerException. Any other value, including empty, is accepted
        // after trimming.
        _remoteUsername = username.trim();
    }

    /**
     * Return the remote username.
     *
     * @return Remote username
     */
    @DependsOn(type = UserPolicy.class, methodName = "isRemoteSystemAuth")
    public String getRemoteUserName()
    {
        return _remoteUsername;
    }

    /**
     * Set the password to be used for authenticating against the remote server.
     * @param password Remote password
     * @throws ValidationException
     */
    public void setRemotePassword(String password)
        throws ValidationException
    {
        // A null password throws NullPointerException. Leading and trailing spaces are removed
        // before storing.
        _remotePassword = password.trim();
    }

    /**
     * Return the remote password.
     *
     * @return Remote password
     */
    public String getRemotePassword()
    {
        return _remotePassword;
    }

    /**
     * Set the remote server ip address.
     *
     * @param remoteIp Remote server ip address
     *
     * @throws ValidationException
     */
    public void setRemoteServerIp(String remoteIp) throws ValidationException
    {
        // Only blank or whitespace-only values are rejected. The format of the address is not
        // checked here.
        if (remoteIp == null || remoteIp.trim().equals(""))
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CM_FTPUP_IP_BLANK"));
        }
        _remoteIp = remoteIp.trim();
    }

    /**
     * Returns the remote server ip address.
     *
     * @return Remote server ip address.
     */
    public String getRemoteServerIp()
    {
        return _remoteIp;
    }

    /**
     * Check if port number is in the valid range for TCP.
     *
     * @param  port Remote port
     *
     * @return the validated port number.
     *
     * @throws ValidationException Not in valid range
     */
    private int validatePort(int port) throws ValidationException
    {
        if (AddressValidator.isValidPort(port))
        {
            return port;
        }
        throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CM_FTPUP_PORT_RANGE"));
    }

    /**
     * Check if port number is valid and in the allowed range.
     *
     * @param  portstr Remote port as a string
     *
     * @return the validated port number.
     *
     * @throws ValidationException
     */
    private int validatePort(String portstr) throws ValidationException
    {
        try
        {
            // Null, empty, or space-padded strings such as " 21" all fail parseInt. They get the
            // invalid-port message, which is distinct from the out-of-range message above.
            return validatePort(Integer.parseInt(portstr));
        }
        catch (NumberFormatException nfe)
        {
            throw
                new ValidationException(
                    ResourceBundleWrapper.LOGGING.getString("CM_FTPUP_PORT_INVALID"));
        }
    }

    /**
     * Set the remote destination port.
     *
     * @param port Remote destination port
     *
     * @throws ValidationException
     */
    public void setRemoteServerPort(int port) throws ValidationException
    {
        // On failure the exception is thrown before assignment, so the previous port is kept.
        _remotePort = validatePort(port);
    }

    /**
     * Set the remote destination port.
     *
     * @param port Remote destination port
     *
     * @throws ValidationException
     */
    public void setRemoteServerPort(String port) throws ValidationException
    {
        _remotePort = validatePort(port);
    }

    /**
     * Get the remote destination port.
     *
     * @return The port
     */
    public int getRemoteServerPort()
    {
        return _remotePort;
    }

    /**
     * Return the remote server port.
     *
     * @return Remote server port
     */
    public String getRemoteServerPortStr()
    {
        return Integer.toString(_remotePort);
    }

    /**
     * Set the PGP policy to be used on this policy's get.
     *
     * @param pgpPolicyName The policy name
     *
     * @throws ValidationException
     */
    public void setGetPgpPolicy(String pgpPolicyName) throws ValidationException
    {
        // The name is not checked against existing PGP policies. Only the exact value "None"
        // counts as unset, so null counts as a set policy.
        _getPgpPolicy = pgpPolicyName;
    }

    /**
     * Return the PGP policy to be used on this policy's get.
     *
     * @return String PGP policy name
     */
    @DependsOn(type = PgpPolicy.class, methodName = "isGetPgpPolicySet")
    public String getGetPgpPolicy()
    {
        return _getPgpPolicy;
    }

    /**
     * Set the PGP policy to be used on this policy's put.
     *
     * @param pgpPolicyName The policy name
     *
     * @throws ValidationException
     */
    public void setPutPgpPolicy(String pgpPolicyName) throws ValidationException
    {
        _putPgpPolicy = pgpPolicyName;
    }

    /**
     * Return the PGP policy to be used on this policy's put.
     *
     * @return String PGP policy name
     */
    @DependsOn(type = PgpPolicy.class, methodName = "isPutPgpPolicySet")
    public String getPutPgpPolicy()
    {
        return _putPgpPolicy;
    }

    /**
     * Set the PUT compression mode id.
     *
     * @param mode compression mode id.
     *
     * @deprecated Use {@link #setPutCompressionModeEnum(CompressionUtils.CompressionMode)}
     */
    @Deprecated
    public void setPutCompressionMode(int mode)
    {
        // getById returns null for an unknown id. That id is rejected and the current mode is
        // kept.
        final CompressionUtils.CompressionMode compMode =
            CompressionUtils.CompressionMode.getById(mode);
        if (compMode == null)
        {
            throw new IllegalArgumentException();
        }
        setPutCompressionModeEnum(compMode);
        // Unlike the enum setter, this deprecated path also flags the object to be saved.
        this.setMarkedToBeSaved(true);
    }

    /**
     * Set the PUT compression mode.
     *
     * @param compMode compression mode.
     */
    public void setPutCompressionModeEnum(CompressionUtils.CompressionMode compMode)
    {
        // Null is accepted here, but getDisplayParameterMap calls getName on this mode.
        _putCompressionMode = compMode;
    }

    /**
     * Return the PUT compression mode.
     *
     * @return the compression mode.
     *
     * @see CompressionUtils
     */
    public CompressionUtils.CompressionMode getPutCompressionModeEnum()
    {
        return _putCompressionMode;
    }

    /**
     * Set the GET compression mode id.
     *
     * @param mode compression mode id.
     *
     * @deprecated Use {@link #setGetCompressionModeEnum(CompressionUtils.CompressionMode)}
     */
    @Deprecated
    public void setGetCompressionMode(int mode)
    {
        final CompressionUtils.CompressionMode compMode =
            CompressionUtils.CompressionMode.getById(mode);
        if (compMode == null)
        {
            throw new IllegalArgumentException();
        }

        setGetCompressionModeEnum(compMode);
        this.setMarkedToBeSaved(true);
    }

    /**
     * Set the GET compression mode.
     *
     * @param compMode Compression mode.
     */
    public void setGetCompressionModeEnum(CompressionUtils.CompressionMode compMode)
    {
        _getCompressionMode = compMode;
    }

    /**
     * Return the compression mode.
     *
     * @return the compression mode.
     *
     * @see CompressionUtils
     */
    public CompressionUtils.CompressionMode getGetCompressionModeEnum()
    {
        return _getCompressionMode;
    }

    /**
     * @return local user authentication mode
     */
    public int getLocalAuthMode()
    {
        return _authLocal;
    }

    /**
     * Set the user authentication mode
     *
     * @param mode User authentication mode
     */
    public void setLocalAuthMode(int mode)
    {
        // The value is not restricted to AUTH_SYSTEM or AUTH_NONSYSTEM. Anything other than
        // AUTH_SYSTEM makes isLocalSystemAuth return false.
        _authLocal = mode;
    }

    /**
     * @return remote user authentication mode
     */
    public int getRemoteAuthMode()
    {
        return _authRemote;
    }

    /**
     * Set the user authentication mode
     *
     * @param mode User authentication mode
     */
    public void setRemoteAuthMode(int mode)
    {
        // Any value other than AUTH_SYSTEM makes isRemoteSystemAuth return false.
        _authRemote = mode;
    }

    /**
     * @return User provided comment
     */
    public String getComment()
    {
        return _comment;
    }

    /**
     * Set the user provided comment
     *
     * @param comment The comment
     *
     * @throws ValidationException
     */
    public void setComment(String comment) throws ValidationException
    {
        // A null comment throws NullPointerException. Exactly 1024 characters are allowed and 1025
        // are rejected.
        if (comment.length() > MAX_COMMENT_LENGTH)
        {
            throw new ValidationException(
                    ResourceBundleWrapper.LOGGING.getString("FTPPU_COMMENT_OVERFLOW"));
        }
        _comment = comment;
    }

    /**
     * Returns the date this policy was created.
     *
     * @return Date created
     */
    public long getCreationDate()
    {
        return _dateCreated;
    }

    /**
     * Sets the date this policy was created.
     *
     * @param when when this policy was created.
     */
    public void setCreationDate(long when)
    {
        _dateCreated = when;
    }

    /**
     * Returns the date this policy was last edited.
     *
     * @return Date of last edit
     */
    public long getModificationDate()
    {
        return _dateModified;
    }

    /**
     * Sets the date this policy was last edited.
     *
     * @param when date of last edit
     */
    public void setModificationDate(long when)
    {
        _dateModified = when;
    }

    /**
     * Set the remote server is secured.
     *
     * @param secure Whether the remote is secured
     */
    public void setSecureRemote(boolean secure)
    {
        _secureRemote = secure;
    }

    /**
     * Whether the remote server is secured.
     *
     * @return The secure state of the remote involved in the transfer
     */
    public boolean isSecureRemote()
    {
        return _secureRemote;
    }

    /**
     * Set the remote SSL policy name.
     *
     * @param policyName
     * @deprecated Use {@link #setRemoteSslInitiationPolicy(java.lang.String)}
     */
    @Deprecated
    public void setRemoteSslPolicyName(String policyName)
    {
        // Kept for old callers. It stores an initiation policy name and marks the object to be
        // saved.
        this.setRemoteSslInitiationPolicy(policyName);
        this.setMarkedToBeSaved(true);
    }

    /**
     * Get the SSL policy name.
     *
     * @return The SSL policy
     */
    @DependsOn(type = SslInitiationPolicy.class, dependencyType = DependencyType.STRONG,
                    methodName = "isSecureRemote")
    final public String getRemoteSslInitiationPolicy()
    {
        return _remoteSslInitiationPolicy;
    }

    /**
     * Set the remote SSL initiation policy name.
     *
     * @param policyName The name of the policy
     */
    final public void setRemoteSslInitiationPolicy(String policyName)
    {
        _remoteSslInitiationPolicy = policyName;
    }

    /**
     * Get the SSL policy name.
     *
     * @return The SSL policy
     */
    @DependsOn(type = SslTerminationPolicy.class, dependencyType = DependencyType.STRONG,
            methodName = "isSecureRemote")
    final public String getRemoteSslTerminationPolicy()
    {
        return _remoteSslTerminationPolicy;
    }

    /**
     * Set the remote SSL policy name.
     *
     * @param policyName The name of the policy
     */
    final public void setRemoteSslTerminationPolicy(String policyName)
    {
        _remoteSslTerminationPolicy = policyName;
    }

    /**
     * Whether to use file log settings.
     *
     * @return boolean Yes, to use, no, use log settings defined at listener.
     */
    public boolean isOverrideLogSettings()
    {
        return _overrideLogSettings;
    }

    /**
     * Whether to use file log settings.
     * @param override Yes to use, no, use log settings defined at listener.
     */
    public void setOverrideLogSettings(final boolean override)
    {
        _overrideLogSettings = override;
    }

    /**
     * The file log settings.
     *
     * @return PolicyLogConfig file log settings.
     */
    public PolicyLogConfig getPolicyLogConfig()
    {
        return _policyLogConfig;
    }

    /**
     * The file log settings.
     *
     * @param config PolicyLogConfig file log settings.
     */
    public void setPolicyLogConfig(final PolicyLogConfig config)
    {
        _policyLogConfig = config;
    }

    /**
     * Validates the policy. Nothing is checked here.
     *
     * @throws MultiFieldValidationException
     */
    public void doValidate() throws MultiFieldValidationException
    {
    }

    /**
     * @return whether the secured portion of the remote communication is using
     * explicit or implicit security.
     */
    public FtpPolicy.FtpsMode getRemoteFtpsMode()
    {
        return _remoteFtpsMode;
    }

    /**
     * Set the FTPS mode to be used towards the remote server.
     * @param mode the mode to be used.
     */
    public void setRemoteFtpsMode(FtpPolicy.FtpsMode mode)
    {
        _remoteFtpsMode = mode;
    }

    /**
     * Returns the FTP user policy identifier
     *
     * @return the FTP user policy identifier
     */
    @Override
    @XmlTransient
    public final String getReferenceName()
    {
        // Overridden only to exclude the name from JAXB binding through this getter. It is final
        // so subclasses keep that exclusion.
        return super.getReferenceName();
    }

    /**
     * Returns the FTP user policy name
     *
     * @return the FTP user policy name
     */
    @Override
    @XmlTransient
    public String getDisplayName()
    {
        return super.getDisplayName();
    }

    /**
     * Display the FTP user policy parameters
     * @return String that contains the FTP user policy parameters
     */
    @Override
    public String toString()
    {
        return getDisplayParameterMap().toString();
    }

    /**
     * Returns a valid default policy name for this policy. An iterator is used
     * and user policies created will have the structure ftpuser-0, ftpuser-1,
     * etc.
     *
     * @param  ftpPolicy The containing FTP policy
     *
     * @return policy identifier
     */
    private String getDefaultPolicyName(FtpPolicy ftpPolicy)
    {
        // Tries ftpuser-0 through ftpuser-101 (102 names, since the bound is inclusive of
        // MAX_GUESSES + 1). If all are taken, a millisecond-timestamp suffix is used without a
        // uniqueness check.
        for (int guesses = 0; guesses <= MAX_GUESSES + 1; ++guesses)
        {
            String name = DEFAULT_POLICY_PREFIX + guesses;

            if (!ftpPolicy.containsFtpUserPolicy(name))
            {
                return name;
            }
        }
        return DEFAULT_POLICY_PREFIX + System.currentTimeMillis();
    }

    /**
     * Returns a valid default username for this policy. An iterator is used
     * and user policies created will have the structure user-0, user-1,
     * etc.
     *
     * @param  ftpPolicy The containing FTP policy
     *
     * @return Username
     */
    private String getDefaultUserName(FtpPolicy ftpPolicy)
    {
        // Same search as getDefaultPolicyName over user-0 through user-101, checked against the
        // local user names already in the containing policy.
        for (int guesses = 0; guesses <= MAX_GUESSES + 1; ++guesses)
        {
            String name = DEFAULT_USER_PREFIX + guesses;

            if (!ftpPolicy.containsLocalUserName(name))
            {
                return name;
            }
        }
        return DEFAULT_USER_PREFIX + System.currentTimeMillis();
    }

    @Override
    public Map<String, String> getDisplayParameterMap()
    {
        Map<String, String> map = super.getDisplayParameterMap();

        // The numeric auth mode is passed as a format argument, so the resource text chooses the
        // label for 0 and 1.
        map.put(ResourceBundleWrapper.LOGGING.getString("FTPUP_LOCAL_AUTH"),
            ResourceBundleWrapper.LOGGING.getString("FTPUP_AUTH_OPTIONS", new Integer(getLocalAuthMode())));
        map.put(ResourceBundleWrapper.LOGGING.getString("FTPUP_LOCAL_USER"), getLocalUserName());
        map.put(ResourceBundleWrapper.LOGGING.getString("FTPUP_REMOTE_AUTH"),
            ResourceBundleWrapper.LOGGING.getString("FTPUP_AUTH_OPTIONS", new Integer(getRemoteAuthMode())));
        map.put(ResourceBundleWrapper.LOGGING.getString("FTPUP_REMOTE_USER"), getRemoteUserName());
        map.put(ResourceBundleWrapper.LOGGING.getString("FTPUP_REMOTE_IP_ADDRESS"), getRemoteServerIp());
        map.put(ResourceBundleWrapper.LOGGING.getString("FTPUP_REMOTE_PORT"), getRemoteServerPortStr());

        map.put(ResourceBundleWrapper.LOGGING.getString("FTPUP_FTP_OVER_SSL"),
            LogUtils.yesNo(isSecureRemote()));

        // The SSL policies and FTPS mode are listed only when the remote is secured.
        if (isSecureRemote())
        {
            String sslInitiationPolicy = getRemoteSslInitiationPolicy();

            map.put(ResourceBundleWrapper.LOGGING.getString("FTPUP_SSL_REMOTE_INITIATION_POLICY"),
                    sslInitiationPolicy);

            sslInitiationPolicy = getRemoteSslTerminationPolicy();
            map.put(ResourceBundleWrapper.LOGGING.getString("FTPUP_SSL_REMOTE_TERMINATION_POLICY"),
                    sslInitiationPolicy);

            FtpPolicy.FtpsMode remoteMode = getRemoteFtpsMode();
            // The key is built from the enum constant name, for example "FTPUP_MODE_EXPLICIT". Any
            // new FtpsMode constant needs a matching resource key.
            map.put(ResourceBundleWrapper.LOGGING.getString("FTPUP_REMOTE_MODE"),
                ResourceBundleWrapper.LOGGING.getString("FTPUP_MODE_" + remoteMode.name()));

        }

        map.put(ResourceBundleWrapper.LOGGING.getString("FTPUP_OPENPGP_GET"), getGetPgpPolicy());
        map.put(ResourceBundleWrapper.LOGGING.getString("FTPUP_OPENPGP_PUT"), getPutPgpPolicy());

        // Both compression modes must be non-null here, because getName is called on them.
        map.put(ResourceBundleWrapper.LOGGING.getString("FTPUP_COMPRESSION_GET"),
                getGetCompressionModeEnum().getName());
        map.put(ResourceBundleWrapper.LOGGING.getString("FTPUP_COMPRESSION_PUT"),
                getPutCompressionModeEnum().getName());

        map.put(ResourceBundleWrapper.LOGGING.getString("FTPUP_COMMENT"), getComment());

        map.put(ResourceBundleWrapper.LOGGING.getString("FTPUP_ENABLE_LOG_SETTINGS"),
                LogUtils.yesNo(isOverrideLogSettings()));

        PolicyLogConfig policyLogConfig = getPolicyLogConfig();
        // Level.parse accepts only a level name or number. An unknown string throws
        // IllegalArgumentException, and null throws NullPointerException.
        map.put(ResourceBundleWrapper.LOGGING.getString("FTPUP_POLICY_LOG_LEVEL"),
                LogUtils.levelLabel(Level.parse(policyLogConfig.getPolicyLogLevel())));

        return map;
    }

    /**
     * Is the remote server configured to perform system authentication?
     *
     * @return true iff system authentication is used on the remote system.
     */
    public boolean isRemoteSystemAuth()
    {
        return getRemoteAuthMode() == AUTH_SYSTEM;
    }


    /**
     * Is the local server configured to perform system authentication?
     *
     * @return true iff system authentication is used on the local system.
     */
    public boolean isLocalSystemAuth()
    {
        return getLocalAuthMode() == AUTH_SYSTEM;
    }


    /**
     * Get PGP policy is set
     *
     * @return Whether a PGP policy is set for get.
     */
    public boolean isGetPgpPolicySet()
    {
        return !NO_POLICY.equals(getGetPgpPolicy());
    }

    /**
     * Put PGP policy is set
     *
     * @return Whether a PGP policy is set for put.
     */
    public boolean isPutPgpPolicySet()
    {
        return !NO_POLICY.equals(getPutPgpPolicy());
    }

    @Override
    public FtpUserPolicy clone()
    {
        // The log config gets its own copy, so changing it on the clone leaves this policy's
        // config unchanged.
        final FtpUserPolicy other = (FtpUserPolicy)super.clone();

        if (_policyLogConfig != null)
        {
            other._policyLogConfig = _policyLogConfig.clone();
        }

        return other;
    }

    @Override
    public String[] getLinkParams()
    {
        // Fills the two %s slots of LINK_URL in order: FTP server name, then this policy's
        // reference name.
        return new String[]{getFtpServerName(), getReferenceName()};
    }

    @Override
    public String getListParam()
    {
        // Fills the single %s of LIST_LINK_URL.
        return getFtpServerName();
    }

    /**
     * Retrieve the name of the FTP listener to which this user policy is
     * associated to.
     *
     * @return The name of the ftp server.
     */
    private String getFtpServerName()
    {
        // Find the policy that contains this user policy
        final String policyName = getDisplayName();
        final String userName = getReferenceName();
        // Linear scan of every FTP policy. A match needs a user policy under this display name
        // whose reference name equals ours. Returns null when no policy holds this one yet.
        for (final FtpPolicy policy: CommunicationManager.getInstance().getFtpPolicies())
        {
            if (policy.containsFtpUserPolicy(policyName) &&
                userName.equals(policy.getFtpUserReferenceName(policyName)))
            {
                return policy.getReferenceName();
            }
        }

        return null;
    }
}
