/*
 * Holds the SAML task's wizard settings: a format with a flag for using it, a token configuration,
 * a chosen user with the list to choose from, a certificate alias with its list, a subject
 * attribute name and numeric value type, and three flags named authentication, attribute and
 * authorization. The two lists feed the page's choices, and the single-value fields carry the
 * choice back. No field is checked here, and no value is derived from another.
 */
package com.ralreza.web.forms;

import java.util.List;

public class TaskSamlForm extends WizardTaskForm {
	private static final long serialVersionUID = 1L;

	private String _format;
	private String _tokenConfiguration;
	private String _user;
	/**
	 * This flag is stored apart from _format, so turning it off does not clear the format text.
	 */
	private boolean _useFormat;
	/**
	 * The choice list for _user; the chosen user is not checked against it.
	 */
	private List<String> _users;

	public String getFormat() {
		return _format;
	}

	public void setFormat(String format) {
		_format = format;
	}

	public String getTokenConfiguration() {
		return _tokenConfiguration;
	}

	public void setTokenConfiguration(String tokenConfiguration) {
		_tokenConfiguration = tokenConfiguration;
	}

	public String getUser() {
		return _user;
	}

	public void setUser(String user) {
		_user = user;
	}

	public boolean isUseFormat() {
		return _useFormat;
	}

	public void setUseFormat(boolean useFormat) {
		_useFormat = useFormat;
	}

	public List<String> getUsers() {
		return _users;
	}

	public void setUsers(List<String> users) {
		_users = users;
	}

	private String _certAlias;
	/**
	 * The list of aliases offered for _certAlias; as with the users, the choice is not checked
	 * against the list.
	 */
	private List<String> _certificates;
	private String _subjectAttributeName;
	/**
	 * This int starts at 0 before any value is bound, and the form keeps whatever number arrives
	 * without a range check.
	 */
	private int _subjectAttributeValueType;
	private boolean _authentication;
	private boolean _attribute;
	private boolean _authorization;

	public String getCertAlias() {
		return _certAlias;
	}

	public void setCertAlias(String certAlias) {
		_certAlias = certAlias;
	}

	public List<String> getCertificates() {
		return _certificates;
	}

	public void setCertificates(List<String> certificates) {
		_certificates = certificates;
	}

	public String getSubjectAttributeName() {
		return _subjectAttributeName;
	}

	public void setSubjectAttributeName(String subjectAttributeName) {
		_subjectAttributeName = subjectAttributeName;
	}

	public int getSubjectAttributeValueType() {
		return _subjectAttributeValueType;
	}

	public void setSubjectAttributeValueType(int subjectAttributeValueType) {
		_subjectAttributeValueType = subjectAttributeValueType;
	}

	public boolean isAuthentication() {
		return _authentication;
	}

	public void setAuthentication(boolean authentication) {
		_authentication = authentication;
	}

	public boolean isAttribute() {
		return _attribute;
	}

	public void setAttribute(boolean attribute) {
		_attribute = attribute;
	}

	public boolean isAuthorization() {
		return _authorization;
	}

	public void setAuthorization(boolean authorization) {
		_authorization = authorization;
	}
}
