/*
 * Holds every server-wide setting as a plain field with a default, a getter and a setter, and adds
 * no rules between fields. Ports, counts and timeouts are stored as given, with no range or
 * conflict check here. Text setters pass their argument through StringUtils.nullToEmpty, so a null
 * clears a setting instead of storing null. The three SSH algorithm sets are copied when set,
 * handed out only as read-only views and rebuilt in clone, so no caller or clone shares a mutable
 * set with this policy. Every other field is a primitive or an immutable String.
 */
package com.ralreza.server;

import com.ralreza.server.listener.sftp.SshCipher;
import com.ralreza.server.listener.sftp.SshHmac;
import com.ralreza.server.listener.sftp.SshKeyExchanges;
import com.ralreza.util.StringUtils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The settings of the whole server: admin listener ports and domains, SSH admin access, NTP, SMTP
 * and alert addresses, HTTP proxy, session and header handling. {@link SystemManager} keeps the one
 * instance, validates a changed policy as a whole and applies it. Text settings are never
 * <b>null</b>; an unset one is empty.
 */
public class SystemPolicy extends AbstractManagedObject
{
    /** Name of the GDM listener port, used in port conflict messages. */
    public static final String GDM_STRING = "GDM";

    /** Name of the web admin listener port, used in port conflict messages. */
    public static final String WEBADMIN_STRING = "WebAdmin";

    /**
     * Starting value of _sshPort, the well-known SSH port; the setter may replace it with any int.
     */
    public static final int DEFAULT_SSH_PORT = 22;

    /**
     * Starting value of _smtpPort, the well-known SMTP port; the setter may replace it with any
     * int.
     */
    public static final int DEFAULT_SMTP_PORT = 25;

    /** Allowed clock difference, in seconds, when checking time stamps of other parties. */
    public static final int DEFAULT_CLOCK_SKEW = 300;

    /** Admin session timeout in minutes. */
    public static final int DEFAULT_SESSION_TIMEOUT = 8;

    /** Failed logins before an account is locked, when lockout is enabled. */
    public static final int DEFAULT_LOCKOUT_THRESHOLD = 3;

    /**
     * The admin listener ports default to 5050 and 5070. The setters store any int, so a clash
     * between them or with _sshPort is not caught in this class.
     */
    private int _webAdminPort = 5050;
    /**
     * Each admin listener has its own admin domain and IP ACL policy setting, held as text and
     * empty until set.
     */
    private String _webAdminDomain = "";
    private String _webAdminIpAclPolicy = "";
    private int _gdmPort = 5070;
    private String _gdmAdminDomain = "";
    private String _gdmIpAclPolicy = "";
    private int _sshPort = DEFAULT_SSH_PORT;
    private String _sshAdminDomain = "";
    private String _sshIpAclPolicy = "";
    /**
     * The authorized keys are held as one string; this class does not split or parse them.
     */
    private String _sshAuthorizedKeys = "";
    private String _loginBanner = "";
    /**
     * The enabled SSH algorithm sets start empty, and as EnumSets they iterate in the declaration
     * order of their enum.
     */
    private Set<SshCipher> _enabledCiphers = EnumSet.noneOf(SshCipher.class);
    private Set<SshHmac> _enabledMacs = EnumSet.noneOf(SshHmac.class);
    private Set<SshKeyExchanges> _enabledKeyExchanges = EnumSet.noneOf(SshKeyExchanges.class);
    /**
     * The system name and the NTP and SMTP server names are plain text with no format check here.
     */
    private String _systemName = "";
    private String _ntpServer = "";
    private String _smtpServer = "";
    private int _smtpPort = DEFAULT_SMTP_PORT;
    /**
     * The SSL flag and the SMTP SSL initiation policy are independent, so the policy name is kept
     * while SSL is off.
     */
    private boolean _smtpEnableSsl = false;
    private String _smtpSslInitiationPolicy = "";
    private String _smtpUser = "";
    private String _smtpPassword = "";
    private String _emailFrom = "";
    private String _alertsEmail = "";
    /**
     * 300 seconds is five minutes.
     */
    private int _clockSkew = DEFAULT_CLOCK_SKEW;
    /**
     * Eight minutes by default, held as a bare int with no bound enforced here.
     */
    private int _sessionTimeout = DEFAULT_SESSION_TIMEOUT;
    private boolean _lockoutEnabled = false;
    /**
     * Kept while lockout is off, so turning lockout back on restores the last threshold and not
     * the default of 3.
     */
    private int _lockoutThreshold = DEFAULT_LOCKOUT_THRESHOLD;
    private boolean _shareSessions = false;
    /**
     * The only text setting that starts non-empty; passing null to its setter gives empty, not
     * this name.
     */
    private String _sslTerminationPolicy = "factory_ssl_termination_policy";
    private String _sslInitiationPolicy = "";
    /**
     * The configuration database flag and the policy name are independent, so the name survives
     * when the flag is turned off.
     */
    private boolean _useConfigurationDatabase = false;
    private String _configurationDatabasePolicy = "";
    private String _backupServerIpAddr = "";
    private boolean _useHttpProxy = false;
    private String _httpProxyHost = "";
    /**
     * The proxy ports are Strings, unlike the int listener ports, so any text, even empty or
     * non-numeric, is accepted.
     */
    private String _httpProxyPort = "";
    private String _httpsProxyHost = "";
    private String _httpsProxyPort = "";
    private String _httpNonProxyHosts = "";
    /**
     * Proxy authentication has its own flag, and the user and password below are kept whatever
     * this flag or _useHttpProxy is set to.
     */
    private boolean _useHttpProxyAuth = false;
    private String _httpProxyUser = "";
    private String _httpProxyPass = "";
    private boolean _addXForwardedFor = false;
    /**
     * The client IP header name is stored apart from the flag that enables it, so it persists
     * while the flag is off.
     */
    private boolean _useClientIpHeader = false;
    private String _clientIpHeader = "";
    private boolean _addFsHeader = false;
    /**
     * The request and response Via headers are switched independently, and _viaHostAlias is kept
     * whatever they are set to.
     */
    private boolean _addRequestVia = false;
    private boolean _addResponseVia = false;
    private String _viaHostAlias = "";
    private boolean _proxyClientUserAgent = false;
    private boolean _proxyClientHost = false;
    private boolean _requireAuthentication = false;
    /**
     * The reporting flag and the request and response saving flag are separate; nothing here makes
     * one depend on the other.
     */
    private boolean _reportingEnabled = false;
    private boolean _saveRequestResponse = false;

    /**
     * The system policy is a system-wide object: it carries no admin domain of its own.
     */
    @Override
    public boolean isSystemPolicy()
    {
        return true;
    }

    public int getWebAdminPort()
    {
        return _webAdminPort;
    }

    /**
     * No range check: 0, a negative value or a value above 65535 is stored as given.
     */
    public void setWebAdminPort(int webAdminPort)
    {
        _webAdminPort = webAdminPort;
    }

    public String getWebAdminDomain()
    {
        return _webAdminDomain;
    }

    public void setWebAdminDomain(String webAdminDomain)
    {
        // An explicit empty string is stored unchanged, and null becomes the same empty string, so
        // the two cannot be told apart afterwards.
        _webAdminDomain = StringUtils.nullToEmpty(webAdminDomain);
    }

    public String getWebAdminIpAclPolicy()
    {
        return _webAdminIpAclPolicy;
    }

    public void setWebAdminIpAclPolicy(String webAdminIpAclPolicy)
    {
        _webAdminIpAclPolicy = StringUtils.nullToEmpty(webAdminIpAclPolicy);
    }

    public int getGdmPort()
    {
        return _gdmPort;
    }

    /**
     * Like setWebAdminPort, any int is accepted.
     */
    public void setGdmPort(int gdmPort)
    {
        _gdmPort = gdmPort;
    }

    public String getGdmAdminDomain()
    {
        return _gdmAdminDomain;
    }

    public void setGdmAdminDomain(String gdmAdminDomain)
    {
        _gdmAdminDomain = StringUtils.nullToEmpty(gdmAdminDomain);
    }

    public String getGdmIpAclPolicy()
    {
        return _gdmIpAclPolicy;
    }

    public void setGdmIpAclPolicy(String gdmIpAclPolicy)
    {
        _gdmIpAclPolicy = StringUtils.nullToEmpty(gdmIpAclPolicy);
    }

    public int getSshPort()
    {
        return _sshPort;
    }

    /**
     * Any int is accepted; DEFAULT_SSH_PORT is only the starting value.
     */
    public void setSshPort(int sshPort)
    {
        _sshPort = sshPort;
    }

    public String getSshAdminDomain()
    {
        return _sshAdminDomain;
    }

    public void setSshAdminDomain(String sshAdminDomain)
    {
        _sshAdminDomain = StringUtils.nullToEmpty(sshAdminDomain);
    }

    public String getSshIpAclPolicy()
    {
        return _sshIpAclPolicy;
    }

    public void setSshIpAclPolicy(String sshIpAclPolicy)
    {
        _sshIpAclPolicy = StringUtils.nullToEmpty(sshIpAclPolicy);
    }

    public String getSshAuthorizedKeys()
    {
        return _sshAuthorizedKeys;
    }

    public void setSshAuthorizedKeys(String sshAuthorizedKeys)
    {
        _sshAuthorizedKeys = StringUtils.nullToEmpty(sshAuthorizedKeys);
    }

    public String getLoginBanner()
    {
        return _loginBanner;
    }

    public void setLoginBanner(String loginBanner)
    {
        _loginBanner = StringUtils.nullToEmpty(loginBanner);
    }

    public Set<SshCipher> getEnabledCiphers()
    {
        // The view wraps the current set. A later setter call replaces the field, so a view
        // obtained earlier keeps showing the old contents.
        return Collections.unmodifiableSet(_enabledCiphers);
    }

    /**
     * The argument is copied, so later changes to the caller's set do not reach this policy.
     */
    public void setEnabledCiphers(Set<SshCipher> enabledCiphers)
    {
        // EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not an
        // EnumSet, so null and empty input become noneOf first; an empty HashSet, for example,
        // yields an empty EnumSet.
        _enabledCiphers = enabledCiphers == null || enabledCiphers.isEmpty() ? EnumSet.noneOf(SshCipher.class) : EnumSet.copyOf(enabledCiphers);
    }

    public Set<SshHmac> getEnabledMacs()
    {
        return Collections.unmodifiableSet(_enabledMacs);
    }

    /**
     * The same null, empty and copy handling as setEnabledCiphers.
     */
    public void setEnabledMacs(Set<SshHmac> enabledMacs)
    {
        _enabledMacs = enabledMacs == null || enabledMacs.isEmpty() ? EnumSet.noneOf(SshHmac.class) : EnumSet.copyOf(enabledMacs);
    }

    public Set<SshKeyExchanges> getEnabledKeyExchanges()
    {
        return Collections.unmodifiableSet(_enabledKeyExchanges);
    }

    /**
     * The same null, empty and copy handling as setEnabledCiphers.
     */
    public void setEnabledKeyExchanges(Set<SshKeyExchanges> enabledKeyExchanges)
    {
        _enabledKeyExchanges = enabledKeyExchanges == null || enabledKeyExchanges.isEmpty() ? EnumSet.noneOf(SshKeyExchanges.class) : EnumSet.copyOf(enabledKeyExchanges);
    }

    public String getSystemName()
    {
        return _systemName;
    }

    public void setSystemName(String systemName)
    {
        _systemName = StringUtils.nullToEmpty(systemName);
    }

    public String getNtpServer()
    {
        return _ntpServer;
    }

    public void setNtpServer(String ntpServer)
    {
        _ntpServer = StringUtils.nullToEmpty(ntpServer);
    }

    public String getSmtpServer()
    {
        return _smtpServer;
    }

    public void setSmtpServer(String smtpServer)
    {
        _smtpServer = StringUtils.nullToEmpty(smtpServer);
    }

    public int getSmtpPort()
    {
        return _smtpPort;
    }

    /**
     * Any int is accepted; DEFAULT_SMTP_PORT is only the starting value.
     */
    public void setSmtpPort(int smtpPort)
    {
        _smtpPort = smtpPort;
    }

    public boolean isSmtpEnableSsl()
    {
        return _smtpEnableSsl;
    }

    public void setSmtpEnableSsl(boolean smtpEnableSsl)
    {
        _smtpEnableSsl = smtpEnableSsl;
    }

    public String getSmtpSslInitiationPolicy()
    {
        return _smtpSslInitiationPolicy;
    }

    public void setSmtpSslInitiationPolicy(String smtpSslInitiationPolicy)
    {
        _smtpSslInitiationPolicy = StringUtils.nullToEmpty(smtpSslInitiationPolicy);
    }

    public String getSmtpUser()
    {
        return _smtpUser;
    }

    public void setSmtpUser(String smtpUser)
    {
        _smtpUser = StringUtils.nullToEmpty(smtpUser);
    }

    public String getSmtpPassword()
    {
        return _smtpPassword;
    }

    public void setSmtpPassword(String smtpPassword)
    {
        // Stored as given apart from mapping null to empty, and copied by clone like any other
        // string.
        _smtpPassword = StringUtils.nullToEmpty(smtpPassword);
    }

    public String getEmailFrom()
    {
        return _emailFrom;
    }

    public void setEmailFrom(String emailFrom)
    {
        _emailFrom = StringUtils.nullToEmpty(emailFrom);
    }

    public String getAlertsEmail()
    {
        return _alertsEmail;
    }

    public void setAlertsEmail(String alertsEmail)
    {
        _alertsEmail = StringUtils.nullToEmpty(alertsEmail);
    }

    public int getClockSkew()
    {
        return _clockSkew;
    }

    public void setClockSkew(int clockSkew)
    {
        // Stored as given, in seconds; nothing here rejects zero or negative values.
        _clockSkew = clockSkew;
    }

    public int getSessionTimeout()
    {
        return _sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout)
    {
        // No bound is applied, so 0 or a negative timeout is stored as is.
        _sessionTimeout = sessionTimeout;
    }

    public boolean isLockoutEnabled()
    {
        return _lockoutEnabled;
    }

    public void setLockoutEnabled(boolean lockoutEnabled)
    {
        _lockoutEnabled = lockoutEnabled;
    }

    public int getLockoutThreshold()
    {
        return _lockoutThreshold;
    }

    public void setLockoutThreshold(int lockoutThreshold)
    {
        // Stored whether or not lockout is enabled; any int is accepted.
        _lockoutThreshold = lockoutThreshold;
    }

    public boolean isShareSessions()
    {
        return _shareSessions;
    }

    public void setShareSessions(boolean shareSessions)
    {
        _shareSessions = shareSessions;
    }

    public String getSslTerminationPolicy()
    {
        return _sslTerminationPolicy;
    }

    public void setSslTerminationPolicy(String sslTerminationPolicy)
    {
        // Null becomes empty here, not the policy name that the field starts with.
        _sslTerminationPolicy = StringUtils.nullToEmpty(sslTerminationPolicy);
    }

    public String getSslInitiationPolicy()
    {
        return _sslInitiationPolicy;
    }

    public void setSslInitiationPolicy(String sslInitiationPolicy)
    {
        _sslInitiationPolicy = StringUtils.nullToEmpty(sslInitiationPolicy);
    }

    public boolean isUseConfigurationDatabase()
    {
        return _useConfigurationDatabase;
    }

    public void setUseConfigurationDatabase(boolean useConfigurationDatabase)
    {
        _useConfigurationDatabase = useConfigurationDatabase;
    }

    public String getConfigurationDatabasePolicy()
    {
        return _configurationDatabasePolicy;
    }

    public void setConfigurationDatabasePolicy(String configurationDatabasePolicy)
    {
        _configurationDatabasePolicy = StringUtils.nullToEmpty(configurationDatabasePolicy);
    }

    public String getBackupServerIpAddr()
    {
        return _backupServerIpAddr;
    }

    public void setBackupServerIpAddr(String backupServerIpAddr)
    {
        _backupServerIpAddr = StringUtils.nullToEmpty(backupServerIpAddr);
    }

    public boolean isUseHttpProxy()
    {
        return _useHttpProxy;
    }

    public void setUseHttpProxy(boolean useHttpProxy)
    {
        _useHttpProxy = useHttpProxy;
    }

    public String getHttpProxyHost()
    {
        return _httpProxyHost;
    }

    public void setHttpProxyHost(String httpProxyHost)
    {
        _httpProxyHost = StringUtils.nullToEmpty(httpProxyHost);
    }

    public String getHttpProxyPort()
    {
        return _httpProxyPort;
    }

    public void setHttpProxyPort(String httpProxyPort)
    {
        // Any text is stored; this class never turns it into a port number.
        _httpProxyPort = StringUtils.nullToEmpty(httpProxyPort);
    }

    public String getHttpsProxyHost()
    {
        return _httpsProxyHost;
    }

    public void setHttpsProxyHost(String httpsProxyHost)
    {
        _httpsProxyHost = StringUtils.nullToEmpty(httpsProxyHost);
    }

    public String getHttpsProxyPort()
    {
        return _httpsProxyPort;
    }

    public void setHttpsProxyPort(String httpsProxyPort)
    {
        _httpsProxyPort = StringUtils.nullToEmpty(httpsProxyPort);
    }

    public String getHttpNonProxyHosts()
    {
        return _httpNonProxyHosts;
    }

    public void setHttpNonProxyHosts(String httpNonProxyHosts)
    {
        _httpNonProxyHosts = StringUtils.nullToEmpty(httpNonProxyHosts);
    }

    public boolean isUseHttpProxyAuth()
    {
        return _useHttpProxyAuth;
    }

    public void setUseHttpProxyAuth(boolean useHttpProxyAuth)
    {
        _useHttpProxyAuth = useHttpProxyAuth;
    }

    public String getHttpProxyUser()
    {
        return _httpProxyUser;
    }

    public void setHttpProxyUser(String httpProxyUser)
    {
        _httpProxyUser = StringUtils.nullToEmpty(httpProxyUser);
    }

    public String getHttpProxyPass()
    {
        return _httpProxyPass;
    }

    public void setHttpProxyPass(String httpProxyPass)
    {
        // Stored as given apart from mapping null to empty, whatever isUseHttpProxyAuth returns.
        _httpProxyPass = StringUtils.nullToEmpty(httpProxyPass);
    }

    public boolean isAddXForwardedFor()
    {
        return _addXForwardedFor;
    }

    public void setAddXForwardedFor(boolean addXForwardedFor)
    {
        _addXForwardedFor = addXForwardedFor;
    }

    public boolean isUseClientIpHeader()
    {
        return _useClientIpHeader;
    }

    public void setUseClientIpHeader(boolean useClientIpHeader)
    {
        _useClientIpHeader = useClientIpHeader;
    }

    public String getClientIpHeader()
    {
        return _clientIpHeader;
    }

    public void setClientIpHeader(String clientIpHeader)
    {
        _clientIpHeader = StringUtils.nullToEmpty(clientIpHeader);
    }

    public boolean isAddFsHeader()
    {
        return _addFsHeader;
    }

    public void setAddFsHeader(boolean addFsHeader)
    {
        _addFsHeader = addFsHeader;
    }

    public boolean isAddRequestVia()
    {
        return _addRequestVia;
    }

    public void setAddRequestVia(boolean addRequestVia)
    {
        _addRequestVia = addRequestVia;
    }

    public boolean isAddResponseVia()
    {
        return _addResponseVia;
    }

    public void setAddResponseVia(boolean addResponseVia)
    {
        _addResponseVia = addResponseVia;
    }

    public String getViaHostAlias()
    {
        return _viaHostAlias;
    }

    public void setViaHostAlias(String viaHostAlias)
    {
        _viaHostAlias = StringUtils.nullToEmpty(viaHostAlias);
    }

    public boolean isProxyClientUserAgent()
    {
        return _proxyClientUserAgent;
    }

    public void setProxyClientUserAgent(boolean proxyClientUserAgent)
    {
        _proxyClientUserAgent = proxyClientUserAgent;
    }

    public boolean isProxyClientHost()
    {
        return _proxyClientHost;
    }

    public void setProxyClientHost(boolean proxyClientHost)
    {
        _proxyClientHost = proxyClientHost;
    }

    public boolean isRequireAuthentication()
    {
        return _requireAuthentication;
    }

    public void setRequireAuthentication(boolean requireAuthentication)
    {
        _requireAuthentication = requireAuthentication;
    }

    public boolean isReportingEnabled()
    {
        return _reportingEnabled;
    }

    public void setReportingEnabled(boolean reportingEnabled)
    {
        _reportingEnabled = reportingEnabled;
    }

    public boolean isSaveRequestResponse()
    {
        return _saveRequestResponse;
    }

    public void setSaveRequestResponse(boolean saveRequestResponse)
    {
        _saveRequestResponse = saveRequestResponse;
    }

    @Override
    public SystemPolicy clone()
    {
        // Whatever super.clone copies, the three EnumSets are rebuilt below so that the clone and
        // this policy never share a mutable set. The remaining fields are primitives or immutable
        // strings.
        SystemPolicy clone = (SystemPolicy)super.clone();
        // noneOf followed by addAll builds an independent set of the right element type, and this
        // also works when the source set is empty.
        clone._enabledCiphers = EnumSet.noneOf(SshCipher.class);
        clone._enabledCiphers.addAll(_enabledCiphers);
        clone._enabledMacs = EnumSet.noneOf(SshHmac.class);
        clone._enabledMacs.addAll(_enabledMacs);
        clone._enabledKeyExchanges = EnumSet.noneOf(SshKeyExchanges.class);
        clone._enabledKeyExchanges.addAll(_enabledKeyExchanges);
        return clone;
    }
}
