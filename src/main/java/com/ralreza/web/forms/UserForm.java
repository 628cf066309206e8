/*
 * Carries one user's account details for editing on a list page: name, email, password and
 * confirmation, expiry, role policy, signing and SSH keys, and six checkbox flags, plus DN aliases
 * shown through a Pager. Because it extends BaseListForm, reset first hands off to the parent and
 * then clears the flags here. DnAlias is a nested value type ordered by name, and it is the
 * element type of both the pager and the alias list.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;
import com.ralreza.web.Pager;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class UserForm extends BaseListForm {
	private static final long serialVersionUID = 1L;

	/**
	 * Held apart from _password; this class never compares the two.
	 */
	private String _confirmPassword;
	private String _dnAlias;
	private String _dnEncoded;
	/**
	 * Pages over DnAlias entries; _dnAliases holds a separate list of the same type, and nothing
	 * here ties the two together.
	 */
	private Pager<UserForm.DnAlias> _dnPager;
	private String _email;
	/**
	 * Kept as text; this class does no parsing and no format check on it.
	 */
	private String _expirationDate;
	private String _name;
	private String _password;
	private String _rolePolicy;
	private String _signingKey;
	private String _sshPublicKey;
	private boolean _currentUser;
	private boolean _passwordExpires;
	private boolean _resetPassword;
	private boolean _restrictMenus;
	private boolean _storeCleartextPassword;
	private boolean _superUser;
	private List<String> _signingKeysDropdown;

	public String getConfirmPassword() {
		return _confirmPassword;
	}

	public void setConfirmPassword(String confirmPassword) {
		_confirmPassword = confirmPassword;
	}

	public String getDnAlias() {
		return _dnAlias;
	}

	public void setDnAlias(String dnAlias) {
		_dnAlias = dnAlias;
	}

	public String getDnEncoded() {
		return _dnEncoded;
	}

	public void setDnEncoded(String dnEncoded) {
		_dnEncoded = dnEncoded;
	}

	public Pager<UserForm.DnAlias> getDnPager() {
		return _dnPager;
	}

	public void setDnPager(Pager<UserForm.DnAlias> dnPager) {
		_dnPager = dnPager;
	}

	public String getEmail() {
		return _email;
	}

	public void setEmail(String email) {
		_email = email;
	}

	public String getExpirationDate() {
		return _expirationDate;
	}

	public void setExpirationDate(String expirationDate) {
		_expirationDate = expirationDate;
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

	public String getRolePolicy() {
		return _rolePolicy;
	}

	public void setRolePolicy(String rolePolicy) {
		_rolePolicy = rolePolicy;
	}

	public String getSigningKey() {
		return _signingKey;
	}

	public void setSigningKey(String signingKey) {
		_signingKey = signingKey;
	}

	public String getSshPublicKey() {
		return _sshPublicKey;
	}

	public void setSshPublicKey(String sshPublicKey) {
		_sshPublicKey = sshPublicKey;
	}

	public boolean isCurrentUser() {
		return _currentUser;
	}

	public void setCurrentUser(boolean currentUser) {
		_currentUser = currentUser;
	}

	public boolean isPasswordExpires() {
		return _passwordExpires;
	}

	public void setPasswordExpires(boolean passwordExpires) {
		_passwordExpires = passwordExpires;
	}

	public boolean isResetPassword() {
		return _resetPassword;
	}

	public void setResetPassword(boolean resetPassword) {
		_resetPassword = resetPassword;
	}

	public boolean isRestrictMenus() {
		return _restrictMenus;
	}

	public void setRestrictMenus(boolean restrictMenus) {
		_restrictMenus = restrictMenus;
	}

	public boolean isStoreCleartextPassword() {
		return _storeCleartextPassword;
	}

	public void setStoreCleartextPassword(boolean storeCleartextPassword) {
		_storeCleartextPassword = storeCleartextPassword;
	}

	public boolean isSuperUser() {
		return _superUser;
	}

	public void setSuperUser(boolean superUser) {
		_superUser = superUser;
	}

	public List<String> getSigningKeysDropdown() {
		return _signingKeysDropdown;
	}

	public void setSigningKeysDropdown(List<String> signingKeysDropdown) {
		_signingKeysDropdown = signingKeysDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// The parent's reset runs first, so whatever reset logic BaseListForm has is applied
		// before these flags are set to false.
		super.reset(mapping, request);
		_currentUser = false;
		_passwordExpires = false;
		_resetPassword = false;
		_restrictMenus = false;
		_storeCleartextPassword = false;
		_superUser = false;
	}

	/**
	 * An immutable triple of name, DN and encoded DN: the fields are set only in the constructor
	 * and have no setters. Its natural order is by name, so sorting a list of aliases arranges
	 * them alphabetically whatever their case.
	 */
	public static class DnAlias implements Comparable<DnAlias> {
		private String _name;
		private String _dn;
		private String _dnEncoded;

		public DnAlias(String name, String dn, String dnEncoded) {
			_name = name;
			_dn = dn;
			_dnEncoded = dnEncoded;
		}


		public String getName() {
			return _name;
		}

		public String getDn() {
			return _dn;
		}

		public String getDnEncoded() {
			return _dnEncoded;
		}

		/**
		 * Orders by name, ignoring case.
		 */
		@Override
		public int compareTo(DnAlias other) {
			// For example "admin" and "Admin" compare as 0, while "alpha" sorts before "Beta".
			// Since equals is not overridden, two aliases can compare as equal without being
			// equal. A null name throws NullPointerException.
			return String.CASE_INSENSITIVE_ORDER.compare(_name, other._name);
		}
	}

	/**
	 * Alias entries held as a plain list next to _dnPager; reset does not clear it.
	 */
	private List<DnAlias> _dnAliases;

	public List<DnAlias> getDnAliases() {
		return _dnAliases;
	}

	public void setDnAliases(List<DnAlias> dnAliases) {
		_dnAliases = dnAliases;
	}

	/**
	 * Each entry is a Pair of two strings; this class does not read either element.
	 */
	private List<Pair<String,String>> _rolePolicies;

	public List<Pair<String,String>> getRolePolicies() {
		return _rolePolicies;
	}

	public void setRolePolicies(List<Pair<String,String>> rolePolicies) {
		_rolePolicies = rolePolicies;
	}

	private List<Pair<String,String>> _sshKeyDropdown;

	public List<Pair<String,String>> getSshKeyDropdown() {
		return _sshKeyDropdown;
	}

	public void setSshKeyDropdown(List<Pair<String,String>> sshKeyDropdown) {
		_sshKeyDropdown = sshKeyDropdown;
	}
}
