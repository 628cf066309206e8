/*
 * Struts form bean that carries the inputs of a certificate import from the request to the action:
 * either an uploaded file or pasted text, a name and a password, and the URL, user, LDAP and SSL
 * initiation policy names of a remote source. All fields are plain properties, filled by request
 * binding and read back through their getters. Only reset touches them outside the setters, and it
 * clears only the SSL checkbox, so every text field keeps its last value until a request or setter
 * replaces it.
 */
package com.ralreza.web.forms;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class CertificateImportForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	/**
	 * Holds the upload as Struts delivers it; this form neither reads nor checks its content, and
	 * _pastedCertificate is kept beside it as a separate property.
	 */
	private FormFile _file;
	private String _ldapPolicy;
	private String _ldapUser;
	private String _name;
	private String _password;
	private String _pastedCertificate;
	private String _sslInitiationPolicy;
	private String _url;
	private String _user;
	/**
	 * This is the only field that reset clears, so it is the only value here that cannot survive
	 * from an earlier binding.
	 */
	private boolean _useSSL;

	public FormFile getFile() {
		return _file;
	}

	public void setFile(FormFile file) {
		_file = file;
	}

	public String getLdapPolicy() {
		return _ldapPolicy;
	}

	public void setLdapPolicy(String ldapPolicy) {
		_ldapPolicy = ldapPolicy;
	}

	public String getLdapUser() {
		return _ldapUser;
	}

	public void setLdapUser(String ldapUser) {
		_ldapUser = ldapUser;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public String getPastedCertificate() {
		return _pastedCertificate;
	}

	public void setPastedCertificate(String pastedCertificate) {
		_pastedCertificate = pastedCertificate;
	}

	public String getSslInitiationPolicy() {
		return _sslInitiationPolicy;
	}

	public void setSslInitiationPolicy(String sslInitiationPolicy) {
		_sslInitiationPolicy = sslInitiationPolicy;
	}

	public String getUrl() {
		return _url;
	}

	public void setUrl(String url) {
		_url = url;
	}

	public String getUser() {
		return _user;
	}

	public void setUser(String user) {
		_user = user;
	}

	public boolean isUseSSL() {
		return _useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		_useSSL = useSSL;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_useSSL = false;
	}
}
