/*
 * Holds the full settings of one policy as a Struts form bean. It covers connection details for
 * the policy server and its admin side, agent name and secret, ports, a cache timeout, and host
 * configuration as an upload, a file name and raw data. It also holds an accept filter and a list
 * of filter and replace pairs in MapElement. Setters receive bound parameters, and calling code
 * sets the Pair list of role policies. reset clears the four checkbox flags before each bind.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class SiteMinderPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _acceptFilter;
	/**
	 * The port fields are ints converted by Struts from the submitted text; each is 0 until set,
	 * and nothing here checks its range.
	 */
	private int _accountingPort;
	private String _adminResource;
	private String _adminUrl;
	private String _agentName;
	private String _agentSecret;
	private double _agentType;
	private int _attributeIdentifier;
	private int _authenticationPort;
	private int _authorizationPort;
	/**
	 * _cacheTimeout is a long; this form does not fix its unit.
	 */
	private long _cacheTimeout;
	/**
	 * _expressionList holds MapElement objects, while _selectedExpressions is a single string. The
	 * form keeps both as given and derives neither from the other.
	 */
	private List<MapElement> _expressionList;
	private String _host;
	private String _hostConfigObject;
	private String _password;
	private String _policyName;
	private String _rolePolicy;
	private String _selectedExpressions;
	private String _server;
	/**
	 * The host configuration can reach the form three ways: as the uploaded FormFile, as the file
	 * name string and as _smHostData. The form does not relate them, so the reader of the form
	 * decides which to use.
	 */
	private FormFile _smHostConfigFile;
	private String _smHostData;
	private String _smHostFilename;
	private String _username;
	private boolean _adminPolicy;
	/**
	 * Named _newForm where the SFTP forms use _new. reset clears it the same way, so it is true
	 * only on a request that submits it.
	 */
	private boolean _newForm;
	private boolean _restrictMenus;
	private boolean _useGlobalConfig;

	public String getAcceptFilter() {
		return _acceptFilter;
	}

	public void setAcceptFilter(String acceptFilter) {
		_acceptFilter = acceptFilter;
	}

	public int getAccountingPort() {
		return _accountingPort;
	}

	public void setAccountingPort(int accountingPort) {
		_accountingPort = accountingPort;
	}

	public String getAdminResource() {
		return _adminResource;
	}

	public void setAdminResource(String adminResource) {
		_adminResource = adminResource;
	}

	public String getAdminUrl() {
		return _adminUrl;
	}

	public void setAdminUrl(String adminUrl) {
		_adminUrl = adminUrl;
	}

	public String getAgentName() {
		return _agentName;
	}

	public void setAgentName(String agentName) {
		_agentName = agentName;
	}

	public String getAgentSecret() {
		return _agentSecret;
	}

	public void setAgentSecret(String agentSecret) {
		_agentSecret = agentSecret;
	}

	public double getAgentType() {
		return _agentType;
	}

	public void setAgentType(double agentType) {
		_agentType = agentType;
	}

	public int getAttributeIdentifier() {
		return _attributeIdentifier;
	}

	public void setAttributeIdentifier(int attributeIdentifier) {
		_attributeIdentifier = attributeIdentifier;
	}

	public int getAuthenticationPort() {
		return _authenticationPort;
	}

	public void setAuthenticationPort(int authenticationPort) {
		_authenticationPort = authenticationPort;
	}

	public int getAuthorizationPort() {
		return _authorizationPort;
	}

	public void setAuthorizationPort(int authorizationPort) {
		_authorizationPort = authorizationPort;
	}

	public long getCacheTimeout() {
		return _cacheTimeout;
	}

	public void setCacheTimeout(long cacheTimeout) {
		_cacheTimeout = cacheTimeout;
	}

	public List<MapElement> getExpressionList() {
		return _expressionList;
	}

	public void setExpressionList(List<MapElement> expressionList) {
		_expressionList = expressionList;
	}

	public String getHost() {
		return _host;
	}

	public void setHost(String host) {
		_host = host;
	}

	public String getHostConfigObject() {
		return _hostConfigObject;
	}

	public void setHostConfigObject(String hostConfigObject) {
		_hostConfigObject = hostConfigObject;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public String getPolicyName() {
		return _policyName;
	}

	public void setPolicyName(String policyName) {
		_policyName = policyName;
	}

	public String getRolePolicy() {
		return _rolePolicy;
	}

	public void setRolePolicy(String rolePolicy) {
		_rolePolicy = rolePolicy;
	}

	public String getSelectedExpressions() {
		return _selectedExpressions;
	}

	public void setSelectedExpressions(String selectedExpressions) {
		_selectedExpressions = selectedExpressions;
	}

	public String getServer() {
		return _server;
	}

	public void setServer(String server) {
		_server = server;
	}

	public FormFile getSmHostConfigFile() {
		return _smHostConfigFile;
	}

	public void setSmHostConfigFile(FormFile smHostConfigFile) {
		_smHostConfigFile = smHostConfigFile;
	}

	public String getSmHostData() {
		return _smHostData;
	}

	public void setSmHostData(String smHostData) {
		_smHostData = smHostData;
	}

	public String getSmHostFilename() {
		return _smHostFilename;
	}

	public void setSmHostFilename(String smHostFilename) {
		_smHostFilename = smHostFilename;
	}

	public String getUsername() {
		return _username;
	}

	public void setUsername(String username) {
		_username = username;
	}

	public boolean isAdminPolicy() {
		return _adminPolicy;
	}

	public void setAdminPolicy(boolean adminPolicy) {
		_adminPolicy = adminPolicy;
	}

	public boolean isNewForm() {
		return _newForm;
	}

	public void setNewForm(boolean newForm) {
		_newForm = newForm;
	}

	public boolean isRestrictMenus() {
		return _restrictMenus;
	}

	public void setRestrictMenus(boolean restrictMenus) {
		_restrictMenus = restrictMenus;
	}

	public boolean isUseGlobalConfig() {
		return _useGlobalConfig;
	}

	public void setUseGlobalConfig(boolean useGlobalConfig) {
		_useGlobalConfig = useGlobalConfig;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Only the four booleans are reset. Strings, numbers, the upload and both lists keep their
		// previous values when a request omits them.
		_adminPolicy = false;
		_newForm = false;
		_restrictMenus = false;
		_useGlobalConfig = false;
	}

	/**
	 * Mutable filter and replace pair with no no-argument constructor, so code creating one must
	 * supply both strings. The setters still allow either string to change later.
	 */
	public static class MapElement {
		private String _filter;
		private String _replace;

		public MapElement(String filter, String replace) {
			_filter = filter;
			_replace = replace;
		}

		public String getFilter() {
			return _filter;
		}

		public void setFilter(String filter) {
			_filter = filter;
		}

		public String getReplace() {
			return _replace;
		}

		public void setReplace(String replace) {
			_replace = replace;
		}
	}

	/**
	 * Declared below the nested class but still an ordinary instance field of the form; each entry
	 * pairs two strings, and the list is stored by reference.
	 */
	private List<Pair<String,String>> _rolePolicies;

	public List<Pair<String,String>> getRolePolicies() {
		return _rolePolicies;
	}

	public void setRolePolicies(List<Pair<String,String>> rolePolicies) {
		_rolePolicies = rolePolicies;
	}
}
