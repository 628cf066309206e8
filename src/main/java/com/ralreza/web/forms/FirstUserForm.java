/*
 * Holds a user name, a password and a confirmation copy of it. Nothing here compares the two
 * passwords, so matching them falls to the code that reads the form.
 */
package com.ralreza.web.forms;

public class FirstUserForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _confirmPassword;
	private String _password;
	private String _user;

	public String getConfirmPassword() {
		return _confirmPassword;
	}

	public void setConfirmPassword(String confirmPassword) {
		_confirmPassword = confirmPassword;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public String getUser() {
		return _user;
	}

	public void setUser(String user) {
		_user = user;
	}
}
