/*
 * Holds the system-wide settings page. It covers the system name and login rules, email alerts
 * over SMTP, the outbound HTTP and HTTPS proxy, NTP, header handling for proxied traffic, SSL
 * policies, and the web admin, SSH and GDM listeners with their domains, ports and IP ACL
 * policies. It also holds the enabled SSH algorithms. Most fields are stored as bound. The
 * database policy dropdown and the three SSH algorithm lists are instead computed on every call,
 * from DatabaseManager and from the algorithm enums. The other dropdown lists are set by the
 * caller and kept as given. reset clears the fourteen checkbox flags and _reloadTop before each
 * binding, leaving text fields, arrays and lists as they were.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;
import com.ralreza.web.WebUtils;
import com.ralreza.web.uiobjects.UiIpAclPolicy;
import com.ralreza.web.uiobjects.UiSslInitiationPolicy;
import com.ralreza.web.uiobjects.UiSslTerminationPolicy;

import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.listener.sftp.SshCipher;
import com.ralreza.server.listener.sftp.SshHmac;
import com.ralreza.server.listener.sftp.SshKeyExchanges;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class SystemForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _alertsEmail;
	private String _clientIpHeader;
	/**
	 * _clockSkew, _loginAttempts, _sessionTimeout and every port field are Strings. This class
	 * does no parsing or range checking, so any text binds.
	 */
	private String _clockSkew;
	/**
	 * Stored independently of _useConfigurationDatabase, so clearing the flag does not clear the
	 * policy name.
	 */
	private String _configurationDatabasePolicy;
	/**
	 * These hold the selected algorithm names as bound from the page. They are separate from the
	 * enum arrays that getSshCiphers, getSshMacs and getSshKeyExchanges return. They stay null
	 * until first set, and reset leaves them unchanged.
	 */
	private String[] _enabledCiphers;
	private String[] _enabledKeyExchanges;
	private String[] _enabledMacs;
	private String _fromEmail;
	private String _gdmDomain;
	private String _gdmIpAclPolicy;
	private String _gdmPort;
	private String _httpsProxyHost;
	private String _httpsProxyPort;
	private String _loginAttempts;
	private String _loginBanner;
	private String _nonProxyHosts;
	private String _ntpServer;
	private String _proxyHost;
	/**
	 * Proxy and SMTP credentials are held as plain Strings, and their getters return them
	 * unchanged.
	 */
	private String _proxyPassword;
	private String _proxyPort;
	private String _proxyUser;
	private String _sessionTimeout;
	private String _smtpPassword;
	private String _smtpPort;
	private String _smtpServer;
	private String _smtpSslInitiationPolicy;
	private String _smtpUser;
	private String _sshAuthorizedKeys;
	private String _sshDomain;
	private String _sshIpAclPolicy;
	private String _sshPort;
	private String _sslInitiationPolicy;
	private String _sslTerminationPolicy;
	private String _systemName;
	private String _viaHostAlias;
	/**
	 * The web admin, SSH and GDM listeners each have a domain, a port and an IP ACL policy name,
	 * all held as Strings with no cross-checks between them.
	 */
	private String _webAdminDomain;
	private String _webAdminIpAclPolicy;
	private String _webAdminPort;
	private boolean _addFsHeader;
	private boolean _addRequestVia;
	private boolean _addResponseVia;
	private boolean _addXForwardedFor;
	private boolean _enableLoginAttempts;
	private boolean _proxyClientHost;
	private boolean _proxyClientUserAgent;
	private boolean _requiredAuthentication;
	private boolean _shareSessions;
	private boolean _smtpEnableSsl;
	private boolean _softwarePort;
	private boolean _useClientIpHeader;
	private boolean _useConfigurationDatabase;
	private boolean _useProxy;
	/**
	 * _domainPolicyDropdown and _sshAuthKeysDropdown are name lists supplied by the caller. Unlike
	 * getDatabasePolicyDropdown, they are stored rather than recomputed, and reset does not touch
	 * them.
	 */
	private List<String> _domainPolicyDropdown;
	/**
	 * This is not one of the settings checkboxes, yet reset clears it too. A true value therefore
	 * lasts only until the next request is bound, unless something sets it again.
	 */
	private boolean _reloadTop;
	private List<String> _sshAuthKeysDropdown;

	public String getAlertsEmail() {
		return _alertsEmail;
	}

	public void setAlertsEmail(String alertsEmail) {
		_alertsEmail = alertsEmail;
	}

	public String getClientIpHeader() {
		return _clientIpHeader;
	}

	public void setClientIpHeader(String clientIpHeader) {
		_clientIpHeader = clientIpHeader;
	}

	public String getClockSkew() {
		return _clockSkew;
	}

	public void setClockSkew(String clockSkew) {
		_clockSkew = clockSkew;
	}

	public String getConfigurationDatabasePolicy() {
		return _configurationDatabasePolicy;
	}

	public void setConfigurationDatabasePolicy(String configurationDatabasePolicy) {
		_configurationDatabasePolicy = configurationDatabasePolicy;
	}

	/**
	 * Built fresh on every call. It asks the DatabaseManager singleton for its database policies
	 * and turns them into pairs with WebUtils.getDropdown. A page that reads it twice queries
	 * twice and sees the current policies, because nothing is cached in the form.
	 */
	public List<Pair<String, String>> getDatabasePolicyDropdown() {
		return WebUtils.getDropdown(DatabaseManager.getInstance().getDatabasePolicies());
	}

	/**
	 * An enum's values() returns a new array on each call, in declaration order, so a caller can
	 * change the array without affecting the enum. The same holds for the MAC and key-exchange
	 * getters below.
	 */
	public SshCipher[] getSshCiphers() {
		return SshCipher.values();
	}

	public SshHmac[] getSshMacs() {
		return SshHmac.values();
	}

	public SshKeyExchanges[] getSshKeyExchanges() {
		return SshKeyExchanges.values();
	}

	public String[] getEnabledCiphers() {
		return _enabledCiphers;
	}

	public void setEnabledCiphers(String[] enabledCiphers) {
		_enabledCiphers = enabledCiphers;
	}

	public String[] getEnabledKeyExchanges() {
		return _enabledKeyExchanges;
	}

	public void setEnabledKeyExchanges(String[] enabledKeyExchanges) {
		_enabledKeyExchanges = enabledKeyExchanges;
	}

	public String[] getEnabledMacs() {
		return _enabledMacs;
	}

	public void setEnabledMacs(String[] enabledMacs) {
		_enabledMacs = enabledMacs;
	}

	public String getFromEmail() {
		return _fromEmail;
	}

	public void setFromEmail(String fromEmail) {
		_fromEmail = fromEmail;
	}

	public String getGdmDomain() {
		return _gdmDomain;
	}

	public void setGdmDomain(String gdmDomain) {
		_gdmDomain = gdmDomain;
	}

	public String getGdmIpAclPolicy() {
		return _gdmIpAclPolicy;
	}

	public void setGdmIpAclPolicy(String gdmIpAclPolicy) {
		_gdmIpAclPolicy = gdmIpAclPolicy;
	}

	public String getGdmPort() {
		return _gdmPort;
	}

	public void setGdmPort(String gdmPort) {
		_gdmPort = gdmPort;
	}

	public String getHttpsProxyHost() {
		return _httpsProxyHost;
	}

	public void setHttpsProxyHost(String httpsProxyHost) {
		_httpsProxyHost = httpsProxyHost;
	}

	public String getHttpsProxyPort() {
		return _httpsProxyPort;
	}

	public void setHttpsProxyPort(String httpsProxyPort) {
		_httpsProxyPort = httpsProxyPort;
	}

	public String getLoginAttempts() {
		return _loginAttempts;
	}

	public void setLoginAttempts(String loginAttempts) {
		_loginAttempts = loginAttempts;
	}

	public String getLoginBanner() {
		return _loginBanner;
	}

	public void setLoginBanner(String loginBanner) {
		_loginBanner = loginBanner;
	}

	public String getNonProxyHosts() {
		return _nonProxyHosts;
	}

	public void setNonProxyHosts(String nonProxyHosts) {
		_nonProxyHosts = nonProxyHosts;
	}

	public String getNtpServer() {
		return _ntpServer;
	}

	public void setNtpServer(String ntpServer) {
		_ntpServer = ntpServer;
	}

	public String getProxyHost() {
		return _proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		_proxyHost = proxyHost;
	}

	public String getProxyPassword() {
		return _proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		_proxyPassword = proxyPassword;
	}

	public String getProxyPort() {
		return _proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		_proxyPort = proxyPort;
	}

	public String getProxyUser() {
		return _proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		_proxyUser = proxyUser;
	}

	public String getSessionTimeout() {
		return _sessionTimeout;
	}

	public void setSessionTimeout(String sessionTimeout) {
		_sessionTimeout = sessionTimeout;
	}

	public String getSmtpPassword() {
		return _smtpPassword;
	}

	public void setSmtpPassword(String smtpPassword) {
		_smtpPassword = smtpPassword;
	}

	public String getSmtpPort() {
		return _smtpPort;
	}

	public void setSmtpPort(String smtpPort) {
		_smtpPort = smtpPort;
	}

	public String getSmtpServer() {
		return _smtpServer;
	}

	public void setSmtpServer(String smtpServer) {
		_smtpServer = smtpServer;
	}

	public String getSmtpSslInitiationPolicy() {
		return _smtpSslInitiationPolicy;
	}

	public void setSmtpSslInitiationPolicy(String smtpSslInitiationPolicy) {
		_smtpSslInitiationPolicy = smtpSslInitiationPolicy;
	}

	public String getSmtpUser() {
		return _smtpUser;
	}

	public void setSmtpUser(String smtpUser) {
		_smtpUser = smtpUser;
	}

	public String getSshAuthorizedKeys() {
		return _sshAuthorizedKeys;
	}

	public void setSshAuthorizedKeys(String sshAuthorizedKeys) {
		_sshAuthorizedKeys = sshAuthorizedKeys;
	}

	public String getSshDomain() {
		return _sshDomain;
	}

	public void setSshDomain(String sshDomain) {
		_sshDomain = sshDomain;
	}

	public String getSshIpAclPolicy() {
		return _sshIpAclPolicy;
	}

	public void setSshIpAclPolicy(String sshIpAclPolicy) {
		_sshIpAclPolicy = sshIpAclPolicy;
	}

	public String getSshPort() {
		return _sshPort;
	}

	public void setSshPort(String sshPort) {
		_sshPort = sshPort;
	}

	public String getSslInitiationPolicy() {
		return _sslInitiationPolicy;
	}

	public void setSslInitiationPolicy(String sslInitiationPolicy) {
		_sslInitiationPolicy = sslInitiationPolicy;
	}

	public String getSslTerminationPolicy() {
		return _sslTerminationPolicy;
	}

	public void setSslTerminationPolicy(String sslTerminationPolicy) {
		_sslTerminationPolicy = sslTerminationPolicy;
	}

	public String getSystemName() {
		return _systemName;
	}

	public void setSystemName(String systemName) {
		_systemName = systemName;
	}

	public String getViaHostAlias() {
		return _viaHostAlias;
	}

	public void setViaHostAlias(String viaHostAlias) {
		_viaHostAlias = viaHostAlias;
	}

	public String getWebAdminDomain() {
		return _webAdminDomain;
	}

	public void setWebAdminDomain(String webAdminDomain) {
		_webAdminDomain = webAdminDomain;
	}

	public String getWebAdminIpAclPolicy() {
		return _webAdminIpAclPolicy;
	}

	public void setWebAdminIpAclPolicy(String webAdminIpAclPolicy) {
		_webAdminIpAclPolicy = webAdminIpAclPolicy;
	}

	public String getWebAdminPort() {
		return _webAdminPort;
	}

	public void setWebAdminPort(String webAdminPort) {
		_webAdminPort = webAdminPort;
	}

	/**
	 * Each of these flags is one of the fourteen checkboxes that reset clears before binding.
	 */
	public boolean isAddFsHeader() {
		return _addFsHeader;
	}

	public void setAddFsHeader(boolean addFsHeader) {
		_addFsHeader = addFsHeader;
	}

	public boolean isAddRequestVia() {
		return _addRequestVia;
	}

	public void setAddRequestVia(boolean addRequestVia) {
		_addRequestVia = addRequestVia;
	}

	public boolean isAddResponseVia() {
		return _addResponseVia;
	}

	public void setAddResponseVia(boolean addResponseVia) {
		_addResponseVia = addResponseVia;
	}

	public boolean isAddXForwardedFor() {
		return _addXForwardedFor;
	}

	public void setAddXForwardedFor(boolean addXForwardedFor) {
		_addXForwardedFor = addXForwardedFor;
	}

	/**
	 * _enableLoginAttempts and _loginAttempts are separate fields. The count stays set while the
	 * flag is off.
	 */
	public boolean isEnableLoginAttempts() {
		return _enableLoginAttempts;
	}

	public void setEnableLoginAttempts(boolean enableLoginAttempts) {
		_enableLoginAttempts = enableLoginAttempts;
	}

	public boolean isProxyClientHost() {
		return _proxyClientHost;
	}

	public void setProxyClientHost(boolean proxyClientHost) {
		_proxyClientHost = proxyClientHost;
	}

	public boolean isProxyClientUserAgent() {
		return _proxyClientUserAgent;
	}

	public void setProxyClientUserAgent(boolean proxyClientUserAgent) {
		_proxyClientUserAgent = proxyClientUserAgent;
	}

	public boolean isRequiredAuthentication() {
		return _requiredAuthentication;
	}

	public void setRequiredAuthentication(boolean requiredAuthentication) {
		_requiredAuthentication = requiredAuthentication;
	}

	public boolean isShareSessions() {
		return _shareSessions;
	}

	public void setShareSessions(boolean shareSessions) {
		_shareSessions = shareSessions;
	}

	/**
	 * _smtpEnableSsl sits beside _smtpSslInitiationPolicy, and neither setter changes the other.
	 */
	public boolean isSmtpEnableSsl() {
		return _smtpEnableSsl;
	}

	public void setSmtpEnableSsl(boolean smtpEnableSsl) {
		_smtpEnableSsl = smtpEnableSsl;
	}

	public boolean isSoftwarePort() {
		return _softwarePort;
	}

	public void setSoftwarePort(boolean softwarePort) {
		_softwarePort = softwarePort;
	}

	/**
	 * _useClientIpHeader and _clientIpHeader are stored separately. The header name stays set when
	 * the flag is off.
	 */
	public boolean isUseClientIpHeader() {
		return _useClientIpHeader;
	}

	public void setUseClientIpHeader(boolean useClientIpHeader) {
		_useClientIpHeader = useClientIpHeader;
	}

	public boolean isUseConfigurationDatabase() {
		return _useConfigurationDatabase;
	}

	public void setUseConfigurationDatabase(boolean useConfigurationDatabase) {
		_useConfigurationDatabase = useConfigurationDatabase;
	}

	/**
	 * Stored independently of the proxy host, port, user, password, HTTPS proxy fields and
	 * _nonProxyHosts. Turning this off leaves those values in place.
	 */
	public boolean isUseProxy() {
		return _useProxy;
	}

	public void setUseProxy(boolean useProxy) {
		_useProxy = useProxy;
	}

	public List<String> getDomainPolicyDropdown() {
		return _domainPolicyDropdown;
	}

	public void setDomainPolicyDropdown(List<String> domainPolicyDropdown) {
		_domainPolicyDropdown = domainPolicyDropdown;
	}

	public boolean isReloadTop() {
		return _reloadTop;
	}

	public void setReloadTop(boolean reloadTop) {
		_reloadTop = reloadTop;
	}

	public List<String> getSshAuthKeysDropdown() {
		return _sshAuthKeysDropdown;
	}

	public void setSshAuthKeysDropdown(List<String> sshAuthKeysDropdown) {
		_sshAuthKeysDropdown = sshAuthKeysDropdown;
	}

	/**
	 * The SSL and IP ACL dropdowns hold UI policy objects set by the caller. reset does not touch
	 * them, so they persist between bindings on the same form instance.
	 */
	private List<UiSslInitiationPolicy> _sslInitiationPolicyDropdown;

	public List<UiSslInitiationPolicy> getSslInitiationPolicyDropdown() {
		return _sslInitiationPolicyDropdown;
	}

	public void setSslInitiationPolicyDropdown(List<UiSslInitiationPolicy> sslInitiationPolicyDropdown) {
		_sslInitiationPolicyDropdown = sslInitiationPolicyDropdown;
	}

	private List<UiSslTerminationPolicy> _sslTerminationPolicyDropdown;

	public List<UiSslTerminationPolicy> getSslTerminationPolicyDropdown() {
		return _sslTerminationPolicyDropdown;
	}

	public void setSslTerminationPolicyDropdown(List<UiSslTerminationPolicy> sslTerminationPolicyDropdown) {
		_sslTerminationPolicyDropdown = sslTerminationPolicyDropdown;
	}

	private List<UiIpAclPolicy> _ipAclPolicyDropdown;

	public List<UiIpAclPolicy> getIpAclPolicyDropdown() {
		return _ipAclPolicyDropdown;
	}

	public void setIpAclPolicyDropdown(List<UiIpAclPolicy> ipAclPolicyDropdown) {
		_ipAclPolicyDropdown = ipAclPolicyDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// A checkbox field added later needs its own line here. Without it, an unchecked box would
		// keep the value from an earlier post, since no parameter arrives to overwrite it.
		_addFsHeader = false;
		_addRequestVia = false;
		_addResponseVia = false;
		_addXForwardedFor = false;
		_enableLoginAttempts = false;
		_proxyClientHost = false;
		_proxyClientUserAgent = false;
		_requiredAuthentication = false;
		_shareSessions = false;
		_smtpEnableSsl = false;
		_softwarePort = false;
		_useClientIpHeader = false;
		_useConfigurationDatabase = false;
		_useProxy = false;
		_reloadTop = false;
	}
}
