package com.ralreza.server.listener.nfs;

import com.ralreza.annotation.TaskLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractTcpListenerPolicy;
import com.ralreza.server.listener.IpAclPolicy;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class represents the configuration of the data of an NFS listener.
 */
@TaskLink(url = "/webadmin/nfs/nfsListenerWizard/%s")
@ObjectType(displayKey = "NFSLP_TYPE")
@XmlRootElement(name="nfsListenerPolicy")
@XmlType(name="")
@PolicyAccess(resourceName="nfsListenerPolicies")
public final class NfsListenerPolicy extends AbstractTcpListenerPolicy {

	/**
	 * The default name prefix of the Listener
	 */
	public static final String DEFAULT_NAME_PREFIX = "NfsListenerPolicy";

	/**
	 * Name of the protocol.
	 */
	public static final String NFS = "nfs";

	/**
	 * Default port the listener listens on.
	 */
	public static final String DEFAULT_LISTENER_PORT = "2049";

	/**
	 * Default Error Template name
	 */
	public static final String DEFAULT_ERROR_TEMPLATE = "Default Template";

	/**
	 * Error code for an invalid ACL policy
	 */
	public static final int ERRCODE_BAD_ACL_POLICY = 103;


	/**
	 * Error message for an invalid ACL policy
	 */
	public static final String ERR_BAD_ACL_POLICY = ResourceBundleWrapper.LOGGING.getString("NFSLP_ERR_BAD_ACL_POLICY");

	/**
	 * Link URL
	 */
	public static final String LINK_URL = "/webadmin/nfs/nfsListenerWizard/%s";


	// --- instance variables

	private boolean _requirePasswordAuth;

	private boolean _useKerberosAuth;

	private String _passwordAuthRealm = "";

	private String _ipAclPolicy = "Unrestricted";

	/**
	 * Default read and write limits come from NfsFileSystem constants.
	 */
	private long _maxRead = NfsFileSystem.SMALL_BUFFER_SIZE;

	private long _maxWrite = NfsFileSystem.READ_BUFFER_SIZE;

	private boolean _closeOnCommit = true;

	private String _listenerHost;

	/**
	 * Constructor.
	 */
	public NfsListenerPolicy() {
		// Order matters. If setListenerPort throws, the realm and error template are left unset.
		// The exception is printed and swallowed, so construction never fails.
		try {
			setListenerPort(DEFAULT_LISTENER_PORT);
			// The realm starts as the display name at construction time. Later renames do not
			// update it, and a null name becomes "" via the setter.
			setPasswordAuthRealm(getDisplayName());
			setErrorTemplateName(DEFAULT_ERROR_TEMPLATE);
		} catch(ValidationException ve) {
			ve.printStackTrace();
		}
	}

	/**
	 * @return the _maxRead
	 */
	public long getMaxRead() {
		return _maxRead;
	}

	/**
	 * @param maxRead the _maxRead to set
	 */
	public void setMaxRead(long maxRead) {
		// No range check: zero or negative values are stored as given.
		this._maxRead = maxRead;
	}

	/**
	 * @return the _maxWrite
	 */
	public long getMaxWrite() {
		return _maxWrite;
	}

	/**
	 * @param maxWrite the _maxWrite to set
	 */
	public void setMaxWrite(long maxWrite) {
		// No range check: zero or negative values are stored as given.
		this._maxWrite = maxWrite;
	}

	public boolean isCloseOnCommit() {
		return _closeOnCommit;
	}

	public void setCloseOnCommit(boolean closeOnCommit) {
		this._closeOnCommit = closeOnCommit;
	}

	/**
	 * @return the requirePasswordAuth
	 */
	public boolean isRequirePasswordAuthentication() {
		return _requirePasswordAuth;
	}

	/**
	 * Set if password authentication is required
	 *
	 * @param requirePasswordAuth the value
	 */
	public void setRequirePasswordAuthentication(final boolean requirePasswordAuth) {
		this._requirePasswordAuth = requirePasswordAuth;
	}

	/**
	 * Get the authentication realm used for authentication purposes.
	 *
	 * @return the realm
	 */
	public String getPasswordAuthRealm() {
		return _passwordAuthRealm;
	}

	/**
	 * Set the authentication realm used for password authentication.
	 *
	 * @param passwordAuthRealm the password authentication realm
	 */
	public void setPasswordAuthRealm(final String passwordAuthRealm) {
		_passwordAuthRealm = passwordAuthRealm;
		// Null is stored as "", so getPasswordAuthRealm never returns null.
		if (_passwordAuthRealm == null) {
			_passwordAuthRealm = "";
		}
	}

	/**
	 * Get the whether to use Kerberos authentication.
	 *
	 * @return the value
	 */
	public boolean isUseKerberosAuthentication() {
		return _useKerberosAuth;
	}

	/**
	 * Set whether to use Kerberos authentication
	 *
	 * @param useKerberosAuth - true to use Kerberos authentication, otherwise false
	 */
	public void setUseKerberosAuthentication(final boolean useKerberosAuth) {
		this._useKerberosAuth = useKerberosAuth;
	}

	/**
	 * Get the client Ip ACL policy name
	 *
	 * @return remote IP ACL policy name
	 */
	@DependsOn(type = IpAclPolicy.class)
	public String getIpAclPolicy() {
		return _ipAclPolicy;
	}

	/**
	 * Set the IP ACL Policy.
	 *
	 * @param ipAclPolicy the policy name
	 */
	public void setIpAclPolicy(final String ipAclPolicy) {
		// Unlike the realm, null is stored as is, replacing the "Unrestricted" default.
		_ipAclPolicy  = ipAclPolicy;
	}


	@Override
	public boolean isAclSupported() {
		return true;
	}


	public void setListenerHost(String listenerHost) {
		_listenerHost = listenerHost;
	}

	/**
	 * Get the value of the listenerHost property
	 *
	 * @return the value of the listenerHost property
	 */
	public String getListenerHost() {
		return _listenerHost;
	}

	/**
	 * Gets the string representation of the listener ip.
	 *
	 * @return the string representation of the listener ip.
	 */
	@Override
	public String getListenerIp() {
		final String listenerHost = getListenerHost();
		String listenerIp;
		// Only values AddressValidator accepts are resolved. Resolution may block on a name
		// lookup. If the name cannot be resolved, the inherited listener IP is used instead of
		// failing.
		if (AddressValidator.isHostOrAddress(listenerHost)) {
			try {
				listenerIp = InetAddress.getByName(listenerHost).getHostAddress();
			} catch (UnknownHostException uhe) {
				listenerIp = super.getListenerIp();
			}
		} else {
			listenerIp = super.getListenerIp();
		}

		return listenerIp;
	}

	public boolean needsAcl() {
		// An ACL is required only when password authentication is on. Kerberos alone does not
		// require one.
		return isRequirePasswordAuthentication();
	}

	@Override
	public void doValidate(final String xpath) throws MultiFieldValidationException {
		MultiFieldValidationException mfve = new MultiFieldValidationException();
		// Inherited validation runs first and may throw before the ACL check below is reached.
		super.doValidate(xpath);

		// ACL policy - if set, must exist
		if (needsAcl()) {
			final String acl = getAclPolicyName();
			// A blank ACL name passes. Only a non-blank name that AccessManager cannot find is an
			// error.
			if (!StringUtils.isBlank(acl)) {
				if (AccessManager.getInstance().getAclPolicy(acl) == null) {
					mfve.addError(ERRCODE_BAD_ACL_POLICY, ERR_BAD_ACL_POLICY);
				}
			}
		} else {
			// if no auth then clear ACL
			setAclPolicyName(null);
		}

		// Errors are collected and thrown once, so callers see all of them together.
		if (mfve.getErrCount() > 0) {
			throw mfve;
		}
	}

	/**
	 * @return The Default Name Prefix
	 */
	@Override
	public String getDefaultNamePrefix() {
		return DEFAULT_NAME_PREFIX;
	}

	/**
	 * Returns the protocol used by this listener when communicating.
	 *
	 * @return the listener type.
	 */
	@Override
	public String getListenerProtocolString() {
		return NFS;
	}

	@Override
	public boolean canPairWithRemote(final String otherType) {
		// allowed with all types
		return true;
	}

	@Override
	public ListenerPeer getPeer() {
		// The listener is built from clone(), not from this instance.
		return new NfsListener(clone());
	}

	@Override
	public Map<String, String> getDisplayParameterMap() {
		Map<String, String> map = super.getDisplayParameterMap();

		// listener
		final String listenerHost = getListenerHost();
		String listenerIp = getListenerIp();
		// For display, a resolvable host h with address a and port 2049 shows as "h(a):2049". An
		// unresolvable host shows as "h():2049".
		if(AddressValidator.isHostOrAddress(listenerHost)) {
			String newListenerIp = null;
			try {
				newListenerIp = InetAddress.getByName(listenerHost).getHostAddress();
				listenerIp = listenerHost + "("+newListenerIp+")";
			} catch (UnknownHostException e) {
				// invalid host
				listenerIp = listenerHost + "()";
			}
		}
		// Using the device IP overrides any host or address shown above.
		if(isUseDeviceIp()) {
			listenerIp = ResourceBundleWrapper.LOGGING.getString("NFSLP_DEVICE_IP");
		}
		String listenerPort = getListenerPortStr();
		String listener = listenerIp + ":" + listenerPort;
		map.put(ResourceBundleWrapper.LOGGING.getString("NFSLP_CLIENT_IP_ACL_POLICY"), getIpAclPolicy());
		map.put(ResourceBundleWrapper.LOGGING.getString("NFSLP_LISTENER"), listener);
		map.put(ResourceBundleWrapper.LOGGING.getString("NFSLP_USE_KERBEROS_AUTH"),
				LogUtils.onOffText(isUseKerberosAuthentication()));
		map.put(ResourceBundleWrapper.LOGGING.getString("NFSLP_REQUIRE_PASSWORD_AUTH"),
				LogUtils.onOffText(isRequirePasswordAuthentication()));
		map.put(ResourceBundleWrapper.LOGGING.getString("NFSLP_PASSWORD_AUTH_REALM"), getPasswordAuthRealm());

		// access
		String acl = getAclPolicyName();
		// Only null or empty falls back to the allow-all text. A whitespace-only name is shown as
		// is.
		if(StringUtils.isEmpty((CharSequence) acl)) {
			acl = ResourceBundleWrapper.LOGGING.getString("NFSLP_ACL_ALLOW_ALL");
		}
		map.put(ResourceBundleWrapper.LOGGING.getString("NFSLP_LISTENER_ACCESS_CONTROL"), acl);

		// misc
		map.put(ResourceBundleWrapper.LOGGING.getString("NFSLP_CLOSE_ON_COMMIT"), LogUtils.onOffText(isCloseOnCommit()));
		map.put(ResourceBundleWrapper.LOGGING.getString("NFSLP_ERROR_TEMPLATE"), getErrorTemplateName());
		map.put(ResourceBundleWrapper.LOGGING.getString("NFSLP_ENABLED"), LogUtils.yesNo(getEnabled()));


		return map;
	}

	@Override
	public Protocol getNetworkProtocol() {
		return Protocol.NFS;
	}

	@Override
	public NfsListenerPolicy clone() {
		return (NfsListenerPolicy) super.clone();
	}
}
