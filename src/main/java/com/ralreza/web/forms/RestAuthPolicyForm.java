/*
 * Struts form bean for a REST authentication policy page. It holds the remote call's settings
 * (path, host header, cache timeout, POST and basic-auth flags) and the names used for the user
 * name, password, e-mail, DN, certificate, SHA-1 and cookie parameters. It also holds the request
 * and response processes and the role policy. Dropdown data (remote policies, role policies, task
 * list groups) rides on the same bean, but only through setters, since nothing here loads it.
 * reset clears the seven checkbox flags before Struts binds a request.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;
import com.ralreza.web.uiobjects.UiAbstractRemotePolicy;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class RestAuthPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	/**
	 * A long with no unit fixed in this class. Struts converts the submitted text to a long when
	 * binding.
	 */
	private long _cacheTimeout;
	/**
	 * Each field ending in Parameter holds a parameter name, not a value. These names and
	 * _cookieName are plain strings that this class does not check.
	 */
	private String _certParameter;
	private String _cookieName;
	private String _cookieNameParameter;
	private String _cookieValueParameter;
	private String _displayName;
	private String _dnParameter;
	private String _emailParameter;
	/**
	 * Paired with _propagateHostHeader, but stored whether or not that flag is set.
	 */
	private String _hostHeader;
	private String _passwordParameter;
	private String _referenceName;
	private String _remotePath;
	/**
	 * Filled only through its setter, so it stays null until the action sets it and a page reading
	 * it earlier gets null.
	 */
	private List<UiAbstractRemotePolicy> _remotePolicyList;
	private String _remotePolicyName;
	/**
	 * Process and type are separate strings for both the request and the response, in the same way
	 * as the per-event process name and type in RedirectPolicyForm.
	 */
	private String _requestProcess;
	private String _requestProcessType;
	private String _responseProcess;
	private String _responseProcessType;
	private String _rolePolicy;
	private String _sha1Parameter;
	private String _userNameParameter;
	/**
	 * These seven flags are exactly the ones reset clears, so each is true after binding only when
	 * its checkbox was submitted checked.
	 */
	private boolean _newForm;
	private boolean _propagateHostHeader;
	private boolean _restrictMenus;
	private boolean _sentryAuth;
	private boolean _superUser;
	private boolean _useBasicAuth;
	private boolean _usePost;

	public long getCacheTimeout() {
		return _cacheTimeout;
	}

	public void setCacheTimeout(long cacheTimeout) {
		_cacheTimeout = cacheTimeout;
	}

	public String getCertParameter() {
		return _certParameter;
	}

	public void setCertParameter(String certParameter) {
		_certParameter = certParameter;
	}

	public String getCookieName() {
		return _cookieName;
	}

	public void setCookieName(String cookieName) {
		_cookieName = cookieName;
	}

	public String getCookieNameParameter() {
		return _cookieNameParameter;
	}

	public void setCookieNameParameter(String cookieNameParameter) {
		_cookieNameParameter = cookieNameParameter;
	}

	public String getCookieValueParameter() {
		return _cookieValueParameter;
	}

	public void setCookieValueParameter(String cookieValueParameter) {
		_cookieValueParameter = cookieValueParameter;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	public String getDnParameter() {
		return _dnParameter;
	}

	public void setDnParameter(String dnParameter) {
		_dnParameter = dnParameter;
	}

	public String getEmailParameter() {
		return _emailParameter;
	}

	public void setEmailParameter(String emailParameter) {
		_emailParameter = emailParameter;
	}

	public String getHostHeader() {
		return _hostHeader;
	}

	public void setHostHeader(String hostHeader) {
		_hostHeader = hostHeader;
	}

	public String getPasswordParameter() {
		return _passwordParameter;
	}

	public void setPasswordParameter(String passwordParameter) {
		_passwordParameter = passwordParameter;
	}

	public String getReferenceName() {
		return _referenceName;
	}

	public void setReferenceName(String referenceName) {
		_referenceName = referenceName;
	}

	public String getRemotePath() {
		return _remotePath;
	}

	public void setRemotePath(String remotePath) {
		_remotePath = remotePath;
	}

	/**
	 * Returns the stored list itself, so callers share it with the form.
	 */
	public List<UiAbstractRemotePolicy> getRemotePolicyList() {
		return _remotePolicyList;
	}

	public void setRemotePolicyList(List<UiAbstractRemotePolicy> remotePolicyList) {
		_remotePolicyList = remotePolicyList;
	}

	public String getRemotePolicyName() {
		return _remotePolicyName;
	}

	public void setRemotePolicyName(String remotePolicyName) {
		_remotePolicyName = remotePolicyName;
	}

	public String getRequestProcess() {
		return _requestProcess;
	}

	public void setRequestProcess(String requestProcess) {
		_requestProcess = requestProcess;
	}

	public String getRequestProcessType() {
		return _requestProcessType;
	}

	public void setRequestProcessType(String requestProcessType) {
		_requestProcessType = requestProcessType;
	}

	public String getResponseProcess() {
		return _responseProcess;
	}

	public void setResponseProcess(String responseProcess) {
		_responseProcess = responseProcess;
	}

	public String getResponseProcessType() {
		return _responseProcessType;
	}

	public void setResponseProcessType(String responseProcessType) {
		_responseProcessType = responseProcessType;
	}

	public String getRolePolicy() {
		return _rolePolicy;
	}

	public void setRolePolicy(String rolePolicy) {
		_rolePolicy = rolePolicy;
	}

	public String getSha1Parameter() {
		return _sha1Parameter;
	}

	public void setSha1Parameter(String sha1Parameter) {
		_sha1Parameter = sha1Parameter;
	}

	public String getUserNameParameter() {
		return _userNameParameter;
	}

	public void setUserNameParameter(String userNameParameter) {
		_userNameParameter = userNameParameter;
	}

	public boolean isNewForm() {
		return _newForm;
	}

	public void setNewForm(boolean newForm) {
		_newForm = newForm;
	}

	public boolean isPropagateHostHeader() {
		return _propagateHostHeader;
	}

	public void setPropagateHostHeader(boolean propagateHostHeader) {
		_propagateHostHeader = propagateHostHeader;
	}

	public boolean isRestrictMenus() {
		return _restrictMenus;
	}

	public void setRestrictMenus(boolean restrictMenus) {
		_restrictMenus = restrictMenus;
	}

	public boolean isSentryAuth() {
		return _sentryAuth;
	}

	public void setSentryAuth(boolean sentryAuth) {
		_sentryAuth = sentryAuth;
	}

	public boolean isSuperUser() {
		return _superUser;
	}

	public void setSuperUser(boolean superUser) {
		_superUser = superUser;
	}

	public boolean isUseBasicAuth() {
		return _useBasicAuth;
	}

	public void setUseBasicAuth(boolean useBasicAuth) {
		_useBasicAuth = useBasicAuth;
	}

	public boolean isUsePost() {
		return _usePost;
	}

	public void setUsePost(boolean usePost) {
		_usePost = usePost;
	}

	/**
	 * A list of string pairs that stays null until an action calls the setter.
	 */
	private List<Pair<String,String>> _rolePolicies;

	public List<Pair<String,String>> getRolePolicies() {
		return _rolePolicies;
	}

	public void setRolePolicies(List<Pair<String,String>> rolePolicies) {
		_rolePolicies = rolePolicies;
	}

	/**
	 * Same shape as _rolePolicies: a list of string pairs supplied from outside, here holding the
	 * task list groups offered for selection.
	 */
	private List<Pair<String,String>> _taskListGroupDropdown;

	public List<Pair<String,String>> getTaskListGroupDropdown() {
		return _taskListGroupDropdown;
	}

	public void setTaskListGroupDropdown(List<Pair<String,String>> taskListGroupDropdown) {
		_taskListGroupDropdown = taskListGroupDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// _newForm is cleared along with the option flags, so it too is false unless the request
		// sends it.
		_newForm = false;
		_propagateHostHeader = false;
		_restrictMenus = false;
		_sentryAuth = false;
		_superUser = false;
		_useBasicAuth = false;
		_usePost = false;
	}

	private boolean _showAdvanced;

	public boolean isShowAdvanced() {
		return _showAdvanced;
	}

	public void setShowAdvanced(boolean showAdvanced) {
		_showAdvanced = showAdvanced;
	}
}
