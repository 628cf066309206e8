/*
 * Holds the page state as plain fields: the portal flag picks which page the form serves, and the
 * four dropdown lists carry the options offered for listener, domain, database and ACL. The
 * selected names are kept separately as strings. Only the enabled flag is reset before each
 * population, because it is bound to a checkbox.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean of the REST API and portal API pages: the API policy is enabled with its listener and
 * domain; the portal API also names its database and access control list.
 */
public class ApiPolicyForm extends ActionForm {
	private static final long serialVersionUID = 1L;
	private boolean _portal;
	private boolean _enabled;
	private String _listenerPolicy;
	private String _domainPolicy;
	private String _databasePolicyName;
	private String _aclPolicyName;
	/**
	 * Each option is a Pair of strings, and these lists are only held here for the page.
	 */
	private List<Pair<String, String>> _listenerDropdown;
	private List<Pair<String, String>> _domainDropdown;
	private List<Pair<String, String>> _databaseDropdown;
	private List<Pair<String, String>> _aclDropdown;

	public boolean isPortal() { return _portal; }
	public void setPortal(boolean portal) { _portal = portal; }
	public boolean isEnabled() { return _enabled; }
	public void setEnabled(boolean enabled) { _enabled = enabled; }
	public String getListenerPolicy() { return _listenerPolicy; }
	public void setListenerPolicy(String listenerPolicy) { _listenerPolicy = listenerPolicy; }
	public String getDomainPolicy() { return _domainPolicy; }
	public void setDomainPolicy(String domainPolicy) { _domainPolicy = domainPolicy; }
	public String getDatabasePolicyName() { return _databasePolicyName; }
	public void setDatabasePolicyName(String databasePolicyName) { _databasePolicyName = databasePolicyName; }
	public String getAclPolicyName() { return _aclPolicyName; }
	public void setAclPolicyName(String aclPolicyName) { _aclPolicyName = aclPolicyName; }
	public List<Pair<String, String>> getListenerDropdown() { return _listenerDropdown; }
	public void setListenerDropdown(List<Pair<String, String>> listenerDropdown) { _listenerDropdown = listenerDropdown; }
	public List<Pair<String, String>> getDomainDropdown() { return _domainDropdown; }
	public void setDomainDropdown(List<Pair<String, String>> domainDropdown) { _domainDropdown = domainDropdown; }
	public List<Pair<String, String>> getDatabaseDropdown() { return _databaseDropdown; }
	public void setDatabaseDropdown(List<Pair<String, String>> databaseDropdown) { _databaseDropdown = databaseDropdown; }
	public List<Pair<String, String>> getAclDropdown() { return _aclDropdown; }
	public void setAclDropdown(List<Pair<String, String>> aclDropdown) { _aclDropdown = aclDropdown; }

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Runs the base reset first, then clears this form's checkbox flag.
		super.reset(mapping, request);
		// An unchecked checkbox sends no parameter, so without this a form kept across requests
		// would keep an earlier true. _portal is not reset and keeps its value until it is set.
		_enabled = false;
	}
}
