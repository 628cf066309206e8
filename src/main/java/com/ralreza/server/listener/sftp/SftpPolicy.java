/*
 * Holds the settings of one SFTP proxy listener. These cover where it listens and with which host
 * key, how clients may authenticate, which remote SFTP server it forwards to and how it logs in
 * there, and which SSH ciphers, MACs and key exchanges are allowed. The policy is also its own
 * remote-client config and its own listener policy, because getClientConfig and getListenerPolicy
 * both return this object. getPeer builds an SftpListener from a clone, and clone gives that copy
 * its own algorithm sets. getDisplayParameterMap turns the settings into localized label and value
 * pairs.
 */
package com.ralreza.server.listener.sftp;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractTcpListenerPolicy;
import com.ralreza.server.listener.IpAclPolicy;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.security.access.AclPolicy;
import com.ralreza.server.security.ssh.AuthorizedSshKeys;
import com.ralreza.server.security.ssh.KnownHosts;
import com.ralreza.server.security.ssh.SshKey;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.wordnik.swagger.annotations.Api;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A policy for configuring SFTP listeners.
 */
@TaskLink(url = SftpPolicy.LINK_URL)
@ObjectType(displayKey = "SFTP_TYPE")
@XmlRootElement(name = "sftpPolicy")
@PolicyAccess(resourceName = "sftpPolicies")
@Api(value = "/policies/sftpPolicies", description = "SFTP policy operations", position = 11502)
public class SftpPolicy extends AbstractTcpListenerPolicy implements SftpListenerConfig, RemotePolicy
{
	public static final String LINK_URL = "/showSftpPolicy.do?referenceName=%s";

	private static final String DEFAULT_NAME_PREFIX = "SftpPolicy";

	/**
	 * Defaults to PROPAGATE, the mode in which SftpPasswordAuthenticator passes the client's own
	 * username and password to the remote server.
	 */
	private RemoteAuth _remoteAuth = RemoteAuth.PROPAGATE;
	
	private String _acl;
	private String _ipAcl = "Unrestricted";
	private String _authorizedKeys;
	private String _knownHosts;
	private String _listenerSshKey;
	private String _remoteIp;
	private String _remotePassword;
	private String _remoteSshKey;
	private String _remoteSshKeyUsername;
	/**
	 * Shown only in SYSTEM_USER mode; the NON_SYSTEM_USER name is held separately in
	 * _remoteUsername, which getUsername returns.
	 */
	private String _remoteUser;
	private String _remoteUsername;
	private String _banner;

	/**
	 * Password login is on by default and public-key login is off, since a boolean field starts as
	 * false.
	 */
	private boolean _allowClientPasswordAuth = true;
	private boolean _allowClientPublicKey;
	private boolean _process;
	private boolean _skipLocalAuth;
	private boolean _verifyServerKey;

	private int _remotePort;

	/**
	 * The three algorithm sets start as every enum value. clone replaces them with HashSet copies,
	 * so a cloned policy does not hold an EnumSet.
	 */
	private Set<SshCipher> _enabledCiphers;
	private Set<SshHmac> _enabledMacs;
	private Set<SshKeyExchanges> _enabledKeyExchanges;

	/**
	 * Default constructor
	 */
	public SftpPolicy()
	{
		// New policies start disabled, listen on the system default SSH port, target remote port
		// 22 and use the "serverDsaKey" host key.
		setEnabled(false);
		try
		{
			setListenerPort(SystemPolicy.DEFAULT_SSH_PORT);
			setRemoteServerPort(22);
			setListenerSshKey("serverDsaKey");
		}
		catch (ValidationException e)
		{
			// A ValidationException is printed and not rethrown, so construction still completes;
			// a port that fails validation is left unchanged.
			e.printStackTrace();
		}

		setErrorTemplateName("");

		_enabledCiphers = EnumSet.allOf(SshCipher.class);
		_enabledMacs = EnumSet.allOf(SshHmac.class);
		_enabledKeyExchanges = EnumSet.allOf(SshKeyExchanges.class);
	}

	@Override
	public String getBanner()
	{
		return _banner;
	}

	public void setBanner(String banner)
	{
		_banner = banner;
	}

	@Override
	public String getSshKey()
	{
		return getListenerSshKey();
	}

	/**
	 * Gets the name of the SSH key that this listener should use to identify itself.
	 */
	@DependsOn(type = SshKey.class)
	public String getListenerSshKey()
	{
		return _listenerSshKey;
	}

	public void setListenerSshKey(String sshKeyReference)
	{
		_listenerSshKey = sshKeyReference;
	}

	/**
	 * Specifies whether password authentication is enabled for clients.
	 */
	@Override
	public boolean isAllowClientPasswordAuth()
	{
		return _allowClientPasswordAuth;
	}

	public void setAllowClientPasswordAuth(boolean b)
	{
		_allowClientPasswordAuth = b;
	}

	@Override
	public boolean isAllowClientPublicKey()
	{
		return _allowClientPublicKey;
	}

	public void setAllowClientPublicKey(boolean b)
	{
		_allowClientPublicKey = b;
	}

	@Override
	@DependsOn(type = AclPolicy.class)
	public String getAcl()
	{
		return _acl;
	}

	public void setAcl(String acl)
	{
		_acl = acl;
	}

	/**
	 * @param ip
	 *        remote server IP
	 */
	public void setRemoteServerIp(String ip) throws ValidationException
	{
		// The check runs on the raw value and the stored value is trimmed, so " host " passes or
		// fails as given but is saved as "host".
		if (!AddressValidator.isHostOrAddress(ip))
			throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CM_SP_IP_INVALID"));
		_remoteIp = ip.trim();
	}

	/**
	 * @return remote server IP
	 */
	@Override
	public String getRemoteServerIp()
	{
		return _remoteIp;
	}

	/**
	 * @param port
	 *        remote server port
	 */
	public void setRemoteServerPort(int port) throws ValidationException
	{
		// Out-of-range ports are refused with a localized message, and the old value is kept.
		if (!AddressValidator.isValidPort(port))
			throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("CM_SP_PORT_RANGE"));
		_remotePort = port;
	}

	/**
	 * @return remote server port
	 */
	@Override
	public int getRemoteServerPort()
	{
		return _remotePort;
	}

	public void setProcess(boolean b)
	{
		_process = b;
	}

	@Override
	public boolean isProcess()
	{
		return _process;
	}

	public String getRemoteUser()
	{
		return _remoteUser;
	}

	public void setRemoteUser(String remoteUser)
	{
		_remoteUser = remoteUser;
	}

	public String getRemoteUsername()
	{
		return _remoteUsername;
	}

	public void setRemoteUsername(String remoteUsername)
	{
		_remoteUsername = remoteUsername;
	}

	public String getRemotePassword()
	{
		return _remotePassword;
	}

	public void setRemotePassword(String remotePassword)
	{
		_remotePassword = remotePassword;
	}

	public String getRemoteSshKeyUsername()
	{
		return _remoteSshKeyUsername;
	}

	public void setRemoteSshKeyUsername(String remoteSshKeyUsername)
	{
		_remoteSshKeyUsername = remoteSshKeyUsername;
	}

	@Override
	@DependsOn(type = SshKey.class, methodName = "isSshKeyRemoteAuth")
	public String getRemoteSshKey()
	{
		return _remoteSshKey;
	}

	public void setRemoteSshKey(String remoteSshKey)
	{
		_remoteSshKey = remoteSshKey;
	}

	@Override
	public RemoteAuth getRemoteAuth()
	{
		return _remoteAuth;
	}

	public void setRemoteAuth(RemoteAuth remoteAuth)
	{
		_remoteAuth = remoteAuth;
	}

	@Override
	@DependsOn(type = AuthorizedSshKeys.class, dependencyType = DependencyType.STRONG)
	public String getAuthorizedSshKeys()
	{
		return _authorizedKeys;
	}

	public void setAuthorizedSshKeys(String authorizedKeys)
	{
		_authorizedKeys = authorizedKeys;
	}

	@Override
	public boolean isVerifyServerKey()
	{
		return _verifyServerKey;
	}

	public void setVerifyServerKey(boolean verifyServerKey)
	{
		_verifyServerKey = verifyServerKey;
	}

	@Override
	@DependsOn(type = KnownHosts.class, dependencyType = DependencyType.STRONG, methodName = "isVerifyServerKey")
	public String getKnownHosts()
	{
		return _knownHosts;
	}

	public void setKnownHosts(String knownHosts)
	{
		_knownHosts = knownHosts;
	}

	/**
	 * @return true if local authentication should be skipped for incoming SFTP connections.
	 */
	@Override
	public boolean isSkipLocalAuth()
	{
		return _skipLocalAuth;
	}

	public void setSkipLocalAuth(boolean skipLocalAuth)
	{
		_skipLocalAuth = skipLocalAuth;
	}

	@Override
	public String getListenerProtocolString()
	{
		return "sftp";
	}

	public String getRemoteProtocolString()
	{
		return "sftp";
	}

	@Override
	public boolean canPairWithRemote(String protocol)
	{
		return "sftp".equalsIgnoreCase(protocol);
	}

	@Override
	public String getDefaultNamePrefix()
	{
		return DEFAULT_NAME_PREFIX;
	}

	@Override
	public ListenerPeer getPeer()
	{
		// The listener gets a clone rather than this object, so its algorithm sets are separate
		// copies from this policy's.
		return new SftpListener(clone(), false);
	}

	/**
	 * Gets a map (policy displayName -&gt; policy value) for display purposes.
	 */
	@Override
	public Map<String, String> getDisplayParameterMap()
	{
		// Starts from the superclass map and adds entries keyed by localized labels. A later put
		// under the same label would replace an earlier value.
		Map<String, String> policyParamMap = super.getDisplayParameterMap();

		String displayName = ResourceBundleWrapper.LOGGING.getString("SFTP_PROCESS");
		policyParamMap.put(displayName, LogUtils.yesNo(isProcess()));

		// Service options.
		String listenerIp = getListenerIp();
		// When the device IP is used, a localized label is shown in place of the configured
		// listener address.
		if (isUseDeviceIp())
		{
			listenerIp = ResourceBundleWrapper.LOGGING.getString("HTTPLP_DEVICE_IP");
		}
		displayName = ResourceBundleWrapper.LOGGING.getString("SFTP_LISTENER_IP");
		policyParamMap.put(displayName, listenerIp);
		displayName = ResourceBundleWrapper.LOGGING.getString("SFTP_LISTENER_PORT");
		policyParamMap.put(displayName, Integer.toString(getListenerPort()));
		displayName = ResourceBundleWrapper.LOGGING.getString("SFTP_LISTENER_SSH_KEY");
		policyParamMap.put(displayName, getListenerSshKey());

		displayName = ResourceBundleWrapper.LOGGING.getString("SFTP_CLIENT_IP_ACL_POLICY");
		policyParamMap.put(displayName, getIpAclPolicy());

		displayName = ResourceBundleWrapper.LOGGING.getString("SFTP_ALLOW_CLIENT_BASIC_AUTH");
		policyParamMap.put(displayName, LogUtils.enabledText(isAllowClientPasswordAuth()));

		String accessControlList = getAcl();
		// An empty or unset ACL is shown as the localized allow-all text. This value is computed
		// here but added after the skip-local-auth entry.
		if (StringUtils.isEmpty(accessControlList))
		{
			accessControlList = ResourceBundleWrapper.LOGGING.getString("SFTP_ALLOW_ALL");
		}
		displayName = ResourceBundleWrapper.LOGGING.getString("SFTP_SKIP_LOCAL_AUTH");
		policyParamMap.put(displayName, LogUtils.enabledText(isSkipLocalAuth()));

		displayName = ResourceBundleWrapper.LOGGING.getString("SFTP_ACL");
		policyParamMap.put(displayName, accessControlList);

		displayName = ResourceBundleWrapper.LOGGING.getString("SFTP_ALLOW_CLIENT_PUBLIC_KEY");
		policyParamMap.put(displayName, LogUtils.enabledText(isAllowClientPublicKey()));
		displayName = ResourceBundleWrapper.LOGGING.getString("SFTP_AUTHORIZED_KEYS");
		policyParamMap.put(displayName, getAuthorizedSshKeys());

		// Server authentication
		displayName = ResourceBundleWrapper.LOGGING.getString("SFTP_REMOTE_SERVER");
		policyParamMap.put(displayName, getRemoteServerIp());
		displayName = ResourceBundleWrapper.LOGGING.getString("SFTP_REMOTE_PORT");
		policyParamMap.put(displayName, Integer.toString(getRemoteServerPort()));
		displayName = ResourceBundleWrapper.LOGGING.getString("SFTP_VERIFY_SERVER_KEY");
		policyParamMap.put(displayName, LogUtils.yesNo(isVerifyServerKey()));
		displayName = ResourceBundleWrapper.LOGGING.getString("SFTP_KNOWN_HOSTS");
		policyParamMap.put(displayName, getKnownHosts());
		
		RemoteAuth remoteAuth = getRemoteAuth();
		displayName = ResourceBundleWrapper.LOGGING.getString("SFTP_REMOTE_AUTH");
		// The value's resource key is built from the enum name; for example, SSH_KEY looks up
		// "SFTP_REMOTE_AUTH_SSH_KEY".
		policyParamMap.put(displayName, ResourceBundleWrapper.LOGGING.getString("SFTP_REMOTE_AUTH_" + remoteAuth.name()));
		// Only the credential fields of the chosen mode are shown, and PROPAGATE adds none.
		// NON_SYSTEM_USER and SSH_KEY both use the SFTP_USERNAME label, but their branches exclude
		// each other, so no value is overwritten.
		if (RemoteAuth.SYSTEM_USER == remoteAuth)
		{
			displayName = ResourceBundleWrapper.LOGGING.getString("SFTP_SYSTEM_USER");
			policyParamMap.put(displayName, getRemoteUser());
		}
		else if (RemoteAuth.NON_SYSTEM_USER == remoteAuth)
		{
			displayName = ResourceBundleWrapper.LOGGING.getString("SFTP_USERNAME");
			policyParamMap.put(displayName, getRemoteUsername());
		}
		else if (RemoteAuth.SSH_KEY == remoteAuth)
		{
			displayName = ResourceBundleWrapper.LOGGING.getString("SFTP_USERNAME");
			policyParamMap.put(displayName, getRemoteSshKeyUsername());

			displayName = ResourceBundleWrapper.LOGGING.getString("SFTP_SSH_KEY");
			policyParamMap.put(displayName, getRemoteSshKey());
		}

		displayName = ResourceBundleWrapper.LOGGING.getString("SFTP_ENABLED");
		policyParamMap.put(displayName, LogUtils.yesNo(isEnabled()));

		return policyParamMap;
	}
	
	@Override
	public SftpPolicy clone()
	{
		// The three algorithm sets are copied so that changing the sets of the clone or of the
		// original does not affect the other; a null set is not copied.
		SftpPolicy policy = (SftpPolicy) super.clone();
		if (_enabledCiphers != null)
		{
			policy._enabledCiphers = new HashSet<SshCipher>(_enabledCiphers);
		}
		if (_enabledMacs != null)
		{
			policy._enabledMacs = new HashSet<SshHmac>(_enabledMacs);
		}
		if (_enabledKeyExchanges != null)
		{
			policy._enabledKeyExchanges = new HashSet<SshKeyExchanges>(_enabledKeyExchanges);
		}
		return policy;
	}

	/**
	 * @return true if the selected authentication method is {@link RemoteAuth#SSH_KEY}.
	 */
	public boolean isSshKeyRemoteAuth() {
		// Named by the DependsOn annotation on getRemoteSshKey.
		return RemoteAuth.SSH_KEY == getRemoteAuth();
	}

	@Override
	public boolean isEnableProxySftp()
	{
		return true;
	}

	@Override
	public RemotePolicy getClientConfig()
	{
		return this;
	}

	@Override
	public final String getPassword()
	{
		return getRemotePassword();
	}

	@Override
	public final String getUsername()
	{
		return getRemoteUsername();
	}

	@Override
	public final String getSshKeyUsername()
	{
		return getRemoteSshKeyUsername();
	}

	@Override
	public String getSftpRemotePolicy()
	{
		return "";
	}

	@Override
	public boolean isSendResponseToClient()
	{
		return false;
	}

	@Override
	public AbstractTcpListenerPolicy getListenerPolicy()
	{
		return this;
	}

	@Override
	@DependsOn(type = IpAclPolicy.class)
	public String getIpAclPolicy()
	{
		return _ipAcl;
	}

	public void setIpAclPolicy(String ipAcl)
	{
		_ipAcl = ipAcl;
	}

	@Override
	public boolean isUseSystemKey()
	{
		return false;
	}

	@Override
	public Set<SshCipher> getEnabledCiphers()
	{
		return _enabledCiphers;
	}

	@Override
	public Set<SshHmac> getEnabledMacs()
	{
		return _enabledMacs;
	}

	public void setEnabledCiphers(Set<SshCipher> enabledCiphers)
	{
		_enabledCiphers = enabledCiphers;
	}

	public void setEnabledMacs(Set<SshHmac> enabledMacs)
	{
		_enabledMacs = enabledMacs;
	}

	@Override
	public Set<SshKeyExchanges> getEnabledKeyExchanges()
	{
		return _enabledKeyExchanges;
	}

	public void setEnabledKeyExchanges(Set<SshKeyExchanges> enabledKeyExchanges)
	{
		_enabledKeyExchanges = enabledKeyExchanges;
	}

	@Override
	public Protocol getNetworkProtocol()
	{
		return Protocol.SFTP;
	}
}
