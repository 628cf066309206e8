package com.ralreza.web.forms;

import com.ralreza.web.Pager;
import com.ralreza.web.taglib.TreeNode;

import java.util.List;

import ??T;

public class UserForm extends BaseListForm<TreeNode> {
	private static final long serialVersionUID = 1L;

	private String _confirmPassword;
	private String _dnAlias;
	private String _dnEncoded;
	private Pager<T> _dnPager;
	private String _email;
	private expiration[...] : "" _expirationDate;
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

	public Pager<T> getDnPager() {
		return _dnPager;
	}

	public void setDnPager(Pager<T> dnPager) {
		_dnPager = dnPager;
	}

	public String getEmail() {
		return _email;
	}

	public void setEmail(String email) {
		_email = email;
	}

	public expiration[...] : "" getExpirationDate() {
		return _expirationDate;
	}

	public void setExpirationDate(expiration[...] : "" expirationDate) {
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

	public static class DnAlias {
	}
}
