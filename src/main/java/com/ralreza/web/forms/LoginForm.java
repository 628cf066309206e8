/*
 * Holds the values of the login page as a Struts form bean: the submitted user, password and
 * system name, the referer, and the flags and strings that decide which extra step or notice the
 * page shows (new PIN, next token, HSM error, OktaPolicy failure, a license expiring soon, banner,
 * color code). Getters and setters only store and return fields, except that the user name is
 * normalized on the way in. isCommandCenter and getOktaConfigured keep no state and ask their
 * managers on every call.
 */
package com.ralreza.web.forms;

import com.ralreza.auth.okta.OktaPolicy;
import com.ralreza.auth.okta.OktaPolicyManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.util.StringUtils;

import org.apache.struts.action.ActionForm;

public class LoginForm extends ActionForm {
	private static final long serialVersionUID = 1L;
	private String _user;
	private String _password;
	private String _systemName;
	private String _referer;
	private boolean _newPinRequired;
	private boolean _nextTokenRequired;
	private boolean _hsmError;
	private String _pin;
	private String _pinConfirmation;
	private String _nextToken;
	private String _loginBanner;
	private String _colorCode;
	private boolean _licenseExpiresSoon;
	private boolean _oktaFailure;

	public String getUser() {
		return _user;
	}

	public void setUser(String user) {
		// Normalized through StringUtils.trimToNull, so getUser returns that result rather than
		// the raw parameter; the password below is stored exactly as submitted.
		_user = StringUtils.trimToNull(user);
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public void setSystemName(String systemName) {
		_systemName = systemName;
	}

	public String getSystemName() {
		return _systemName;
	}

	public String getReferer() {
		return _referer;
	}

	public void setReferer(String value) {
		_referer = value;
	}

	public final boolean isNewPinRequired() {
		return _newPinRequired;
	}

	public final void setNewPinRequired(boolean newPinRequired) {
		_newPinRequired = newPinRequired;
	}

	public final boolean isNextTokenRequired() {
		return _nextTokenRequired;
	}

	public final void setNextTokenRequired(boolean nextTokenRequired) {
		_nextTokenRequired = nextTokenRequired;
	}

	public final String getPin() {
		return _pin;
	}

	public final void setPin(String pin) {
		_pin = pin;
	}

	public final String getPinConfirmation() {
		return _pinConfirmation;
	}

	public final void setPinConfirmation(String pinConfirmation) {
		_pinConfirmation = pinConfirmation;
	}

	public final String getNextToken() {
		return _nextToken;
	}

	public final void setNextToken(String nextToken) {
		_nextToken = nextToken;
	}

	public final String getLoginBanner() {
		return _loginBanner;
	}

	public final void setLoginBanner(String loginBanner) {
		_loginBanner = loginBanner;
	}

	public boolean isHsmError() {
		return _hsmError;
	}

	public void setHsmError(boolean hsmError) {
		_hsmError = hsmError;
	}

	public final boolean isCommandCenter() {
		// Not kept in the form; each call asks the license manager, so the answer follows the
		// current license mode at render time.
		return LicenseManagerFactory.getLicenseManagerInstance().isCommandCenterMode();
	}

	public String getColorCode() {
		return _colorCode;
	}

	public void setColorCode(String colorCode) {
		_colorCode = colorCode;
	}

	public void setLicenseExpiresSoon(boolean value) {
		_licenseExpiresSoon = value;
	}

	public boolean isLicenseExpiresSoon() {
		return _licenseExpiresSoon;
	}

	public boolean getOktaConfigured() {
		OktaPolicy policy = OktaPolicyManager.getInstance().getWebAdminOktaPolicy();
		// False both when no web admin policy is returned and when the returned policy reports
		// that it is not configured; the page reads it as the bean property oktaConfigured because
		// the getter uses the get prefix.
		return (policy != null && policy.isConfigured());
	}

	public void setOktaFailure(boolean oktaFailure) {
		_oktaFailure = oktaFailure;
	}

	public boolean isOktaFailure() {
		return _oktaFailure;
	}
}
