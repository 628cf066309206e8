/*
 * Struts form bean for a certificate revocation list policy. It holds where lists come from (an
 * uploaded file, pasted text, a URL, an LDAP server, a database or a remote XKMS path and policy),
 * a cache timeout, and how stale or future-dated lists are handled. Dropdown lists, _crls and
 * _md5sum are set for display, while binding fills the editable fields. reset clears all nine
 * boolean flags before binding, so an unchecked box reads as false. The nested types are display
 * holders: a Crl has an issuer, PEM text and Entry rows, and a Remote describes one entry of the
 * remote policy dropdown.
 */
package com.ralreza.web.forms;

import com.ralreza.web.forms.XmlChooserForm.Policy;
import com.ralreza.web.uiobjects.UiFSTrustedKeyPair;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class CrlForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	/**
	 * Bound as an int, so it reads 0 until set.
	 */
	private int _cacheTimeout;
	private FormFile _crlFile;
	private String _crlSerialNumbers;
	/**
	 * The chosen key pair, kept as a string; the choices offered come from
	 * _crlSigningKeyPairDropdown, declared at the end of the class.
	 */
	private String _crlSigningKeyPair;
	private String _crlText;
	private String _crlUrl;
	private String _databasePolicy;
	private String _fileSourceType;
	/**
	 * Each limit is text, while its multiplier is an int. The form stores the two separately and
	 * never combines them into one duration.
	 */
	private String _futureLimit;
	private int _futureMultiplier;
	private String _ldapPort;
	private String _ldapServer;
	/**
	 * All three multipliers default to 0 until bound. How they are applied is not decided in this
	 * form.
	 */
	private int _multiplier;
	private String _name;
	/**
	 * Kept apart from _name, so the action sees both the previous name and the submitted one in
	 * the same request.
	 */
	private String _oldName;
	private String _staleLimit;
	private int _staleMultiplier;
	private String _type;
	private String _url;
	private String _xkmsRemotePath;
	private String _xkmsRemotePolicy;
	private String _xkmsSigPolicy;
	private String _xkmsVerPolicy;
	/**
	 * These eight flags, together with _systemDefault below, are exactly the fields that reset
	 * clears.
	 */
	private boolean _allowFutureCrls;
	private boolean _allowStaleCrls;
	private boolean _cacheRefresh;
	private boolean _newPolicy;
	private boolean _useDatabase;
	private boolean _useExpiration;
	private boolean _xkmsSign;
	private boolean _xkmsSignatureRequired;
	/**
	 * From here on the fields are mainly for display: reset leaves them untouched, so a reused
	 * form instance keeps them until they are set again.
	 */
	private List<Crl> _crls;
	/**
	 * Stored exactly as passed to setMd5sum; the form computes no digest itself.
	 */
	private String _md5sum;
	private List<Remote> _remotePolicyDropdown;
	/**
	 * Both signature and verification dropdowns use XmlChooserForm.Policy entries, imported from
	 * that form rather than declared here.
	 */
	private List<Policy> _sigPolicyDropdown;
	private boolean _systemDefault;
	private List<Policy> _verPolicyDropdown;

	public int getCacheTimeout() {
		return _cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout) {
		_cacheTimeout = cacheTimeout;
	}

	public FormFile getCrlFile() {
		return _crlFile;
	}

	public void setCrlFile(FormFile crlFile) {
		_crlFile = crlFile;
	}

	public String getCrlSerialNumbers() {
		return _crlSerialNumbers;
	}

	public void setCrlSerialNumbers(String crlSerialNumbers) {
		_crlSerialNumbers = crlSerialNumbers;
	}

	public String getCrlSigningKeyPair() {
		return _crlSigningKeyPair;
	}

	public void setCrlSigningKeyPair(String crlSigningKeyPair) {
		_crlSigningKeyPair = crlSigningKeyPair;
	}

	public String getCrlText() {
		return _crlText;
	}

	public void setCrlText(String crlText) {
		_crlText = crlText;
	}

	public String getCrlUrl() {
		return _crlUrl;
	}

	public void setCrlUrl(String crlUrl) {
		_crlUrl = crlUrl;
	}

	public String getDatabasePolicy() {
		return _databasePolicy;
	}

	public void setDatabasePolicy(String databasePolicy) {
		_databasePolicy = databasePolicy;
	}

	public String getFileSourceType() {
		return _fileSourceType;
	}

	public void setFileSourceType(String fileSourceType) {
		_fileSourceType = fileSourceType;
	}

	public String getFutureLimit() {
		return _futureLimit;
	}

	public void setFutureLimit(String futureLimit) {
		_futureLimit = futureLimit;
	}

	public int getFutureMultiplier() {
		return _futureMultiplier;
	}

	public void setFutureMultiplier(int futureMultiplier) {
		_futureMultiplier = futureMultiplier;
	}

	public String getLdapPort() {
		return _ldapPort;
	}

	public void setLdapPort(String ldapPort) {
		_ldapPort = ldapPort;
	}

	public String getLdapServer() {
		return _ldapServer;
	}

	public void setLdapServer(String ldapServer) {
		_ldapServer = ldapServer;
	}

	public int getMultiplier() {
		return _multiplier;
	}

	public void setMultiplier(int multiplier) {
		_multiplier = multiplier;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getOldName() {
		return _oldName;
	}

	public void setOldName(String oldName) {
		_oldName = oldName;
	}

	public String getStaleLimit() {
		return _staleLimit;
	}

	public void setStaleLimit(String staleLimit) {
		_staleLimit = staleLimit;
	}

	public int getStaleMultiplier() {
		return _staleMultiplier;
	}

	public void setStaleMultiplier(int staleMultiplier) {
		_staleMultiplier = staleMultiplier;
	}

	public String getType() {
		return _type;
	}

	public void setType(String type) {
		_type = type;
	}

	public String getUrl() {
		return _url;
	}

	public void setUrl(String url) {
		_url = url;
	}

	public String getXkmsRemotePath() {
		return _xkmsRemotePath;
	}

	public void setXkmsRemotePath(String xkmsRemotePath) {
		_xkmsRemotePath = xkmsRemotePath;
	}

	public String getXkmsRemotePolicy() {
		return _xkmsRemotePolicy;
	}

	public void setXkmsRemotePolicy(String xkmsRemotePolicy) {
		_xkmsRemotePolicy = xkmsRemotePolicy;
	}

	public String getXkmsSigPolicy() {
		return _xkmsSigPolicy;
	}

	public void setXkmsSigPolicy(String xkmsSigPolicy) {
		_xkmsSigPolicy = xkmsSigPolicy;
	}

	public String getXkmsVerPolicy() {
		return _xkmsVerPolicy;
	}

	public void setXkmsVerPolicy(String xkmsVerPolicy) {
		_xkmsVerPolicy = xkmsVerPolicy;
	}

	public boolean isAllowFutureCrls() {
		return _allowFutureCrls;
	}

	public void setAllowFutureCrls(boolean allowFutureCrls) {
		_allowFutureCrls = allowFutureCrls;
	}

	public boolean isAllowStaleCrls() {
		return _allowStaleCrls;
	}

	public void setAllowStaleCrls(boolean allowStaleCrls) {
		_allowStaleCrls = allowStaleCrls;
	}

	public boolean isCacheRefresh() {
		return _cacheRefresh;
	}

	public void setCacheRefresh(boolean cacheRefresh) {
		_cacheRefresh = cacheRefresh;
	}

	public boolean isNewPolicy() {
		return _newPolicy;
	}

	public void setNewPolicy(boolean newPolicy) {
		_newPolicy = newPolicy;
	}

	public boolean isUseDatabase() {
		return _useDatabase;
	}

	public void setUseDatabase(boolean useDatabase) {
		_useDatabase = useDatabase;
	}

	public boolean isUseExpiration() {
		return _useExpiration;
	}

	public void setUseExpiration(boolean useExpiration) {
		_useExpiration = useExpiration;
	}

	public boolean isXkmsSign() {
		return _xkmsSign;
	}

	public void setXkmsSign(boolean xkmsSign) {
		_xkmsSign = xkmsSign;
	}

	public boolean isXkmsSignatureRequired() {
		return _xkmsSignatureRequired;
	}

	public void setXkmsSignatureRequired(boolean xkmsSignatureRequired) {
		_xkmsSignatureRequired = xkmsSignatureRequired;
	}

	public List<Crl> getCrls() {
		return _crls;
	}

	public void setCrls(List<Crl> crls) {
		_crls = crls;
	}

	public String getMd5sum() {
		return _md5sum;
	}

	public void setMd5sum(String md5sum) {
		_md5sum = md5sum;
	}

	public List<Remote> getRemotePolicyDropdown() {
		return _remotePolicyDropdown;
	}

	public void setRemotePolicyDropdown(List<Remote> remotePolicyDropdown) {
		_remotePolicyDropdown = remotePolicyDropdown;
	}

	public List<Policy> getSigPolicyDropdown() {
		return _sigPolicyDropdown;
	}

	public void setSigPolicyDropdown(List<Policy> sigPolicyDropdown) {
		_sigPolicyDropdown = sigPolicyDropdown;
	}

	public boolean isSystemDefault() {
		return _systemDefault;
	}

	public void setSystemDefault(boolean systemDefault) {
		_systemDefault = systemDefault;
	}

	public List<Policy> getVerPolicyDropdown() {
		return _verPolicyDropdown;
	}

	public void setVerPolicyDropdown(List<Policy> verPolicyDropdown) {
		_verPolicyDropdown = verPolicyDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// _newPolicy and _systemDefault are cleared here along with the real options. Each submit
		// must therefore post them again, for example as checkbox or hidden fields, or they will
		// read as false after binding.
		_allowFutureCrls = false;
		_allowStaleCrls = false;
		_cacheRefresh = false;
		_newPolicy = false;
		_useDatabase = false;
		_useExpiration = false;
		_xkmsSign = false;
		_xkmsSignatureRequired = false;
		_systemDefault = false;
	}

	/**
	 * Mutable holder for one CRL shown on the page. Issuer and PEM are strings, and the revoked
	 * entries stay null until setEntries is called.
	 */
	public static class Crl {
		private List<Entry> _entries;
		private String _issuer;
		private String _pem;

		public List<Entry> getEntries() {
			return _entries;
		}

		public void setEntries(List<Entry> entries) {
			_entries = entries;
		}

		public String getIssuer() {
			return _issuer;
		}

		public void setIssuer(String issuer) {
			_issuer = issuer;
		}

		public String getPem() {
			return _pem;
		}

		public void setPem(String pem) {
			_pem = pem;
		}
	}

	/**
	 * Has only getters, so its values are fixed once the constructor has stored them. The
	 * revocation date is kept as ready-made text, not as a date object.
	 */
	public static class Entry {
		private String _serialNumber;
		private String _revocationDate;
		private boolean _expired;

		public Entry(String serialNumber, String revocationDate, boolean expired) {
			_serialNumber = serialNumber;
			_revocationDate = revocationDate;
			_expired = expired;
		}

		public String getSerialNumber() {
			return _serialNumber;
		}

		public String getRevocationDate() {
			return _revocationDate;
		}

		public boolean isExpired() {
			return _expired;
		}
	}

	/**
	 * Every field is final and assigned once, exactly as given, in the constructor; no argument is
	 * checked for null.
	 */
	public static class Remote {
		private final String _name;
		private final String _displayName;
		private final String _uri;
		private final String _linkUrl;

		public Remote(String name, String displayName, String uri, String linkUrl) {
			_name = name;
			_displayName = displayName;
			_uri = uri;
			_linkUrl = linkUrl;
		}

		public String getName() {
			return _name;
		}

		public String getDisplayName() {
			return _displayName;
		}

		public String getUri() {
			return _uri;
		}

		public String getLinkUrl() {
			return _linkUrl;
		}
	}

	/**
	 * Although declared after the nested classes, this is an ordinary instance field. Like the
	 * other dropdowns, reset does not clear it.
	 */
	private List<UiFSTrustedKeyPair> _crlSigningKeyPairDropdown;

	public List<UiFSTrustedKeyPair> getCrlSigningKeyPairDropdown() {
		return _crlSigningKeyPairDropdown;
	}

	public void setCrlSigningKeyPairDropdown(List<UiFSTrustedKeyPair> crlSigningKeyPairDropdown) {
		_crlSigningKeyPairDropdown = crlSigningKeyPairDropdown;
	}
}
