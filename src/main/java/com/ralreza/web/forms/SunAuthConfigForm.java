/*
 * Holds the settings of a remote authentication page. These cover the connection (remote path,
 * realm, username, password), the chosen remote policy, the list it is picked from, the admin
 * resource, the role policy with its list of string pairs, a cache timeout and three on/off flags.
 * The descriptor is kept as a single string. reset clears the three flags before each binding so
 * that unchecked boxes read as false. Every other field keeps its value until a setter replaces
 * it.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;
import com.ralreza.web.uiobjects.UiAbstractRemotePolicy;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class SunAuthConfigForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _adminResource;
	/**
	 * A primitive long, so an unset timeout reads as 0 rather than null. This class fixes no unit
	 * or range for it.
	 */
	private long _cacheTimeout;
	/**
	 * Stored and returned as plain text, exactly as bound.
	 */
	private String _password;
	private String _realm;
	private String _remotePath;
	/**
	 * The choices a remote policy name is picked from, set by the caller and left alone by reset.
	 */
	private List<UiAbstractRemotePolicy> _remotePolicyList;
	private String _remotePolicyName;
	private String _rolePolicy;
	private String _username;
	private boolean _enabled;
	private boolean _restrictMenus;
	private boolean _superUserPolicy;
	private String _descriptor;

	public String getAdminResource() {
		return _adminResource;
	}

	public void setAdminResource(String adminResource) {
		_adminResource = adminResource;
	}

	public long getCacheTimeout() {
		return _cacheTimeout;
	}

	public void setCacheTimeout(long cacheTimeout) {
		_cacheTimeout = cacheTimeout;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public String getRealm() {
		return _realm;
	}

	public void setRealm(String realm) {
		_realm = realm;
	}

	public String getRemotePath() {
		return _remotePath;
	}

	public void setRemotePath(String remotePath) {
		_remotePath = remotePath;
	}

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

	public String getRolePolicy() {
		return _rolePolicy;
	}

	public void setRolePolicy(String rolePolicy) {
		_rolePolicy = rolePolicy;
	}

	public String getUsername() {
		return _username;
	}

	public void setUsername(String username) {
		_username = username;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	public boolean isRestrictMenus() {
		return _restrictMenus;
	}

	public void setRestrictMenus(boolean restrictMenus) {
		_restrictMenus = restrictMenus;
	}

	public boolean isSuperUserPolicy() {
		return _superUserPolicy;
	}

	public void setSuperUserPolicy(boolean superUserPolicy) {
		_superUserPolicy = superUserPolicy;
	}

	public String getDescriptor() {
		return _descriptor;
	}

	public void setDescriptor(String descriptor) {
		_descriptor = descriptor;
	}

	/**
	 * Pairs of strings stored as given. This class gives no meaning to the first or second
	 * element.
	 */
	private List<Pair<String,String>> _rolePolicies;

	public List<Pair<String,String>> getRolePolicies() {
		return _rolePolicies;
	}

	public void setRolePolicies(List<Pair<String,String>> rolePolicies) {
		_rolePolicies = rolePolicies;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Order does not matter, because each flag is cleared on its own. A checkbox field added
		// later must be cleared here too, or it will keep a true value from an earlier post.
		_enabled = false;
		_restrictMenus = false;
		_superUserPolicy = false;
	}
}
