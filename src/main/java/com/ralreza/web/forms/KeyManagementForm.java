/*
 * Holds key alert settings: an email address with a single-email flag, advance alert values for
 * PGP and PKCS keys, a time string with an int period, and a PGP key count.
 */
package com.ralreza.web.forms;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class KeyManagementForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _emailAddress;
	/**
	 * Both advance alert values stay as text; nothing here checks that they are numbers.
	 */
	private String _pgpAdvanceAlert;
	private String _pkcsAdvanceAlert;
	private String _time;
	/**
	 * _time stays text while _timePeriod is bound as an int; neither is validated here.
	 */
	private int _timePeriod;
	private boolean _singleEmail;
	/**
	 * An int count, 0 until set.
	 */
	private int _pgpKeyCount;

	public String getEmailAddress() {
		return _emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		_emailAddress = emailAddress;
	}

	public String getPgpAdvanceAlert() {
		return _pgpAdvanceAlert;
	}

	public void setPgpAdvanceAlert(String pgpAdvanceAlert) {
		_pgpAdvanceAlert = pgpAdvanceAlert;
	}

	public String getPkcsAdvanceAlert() {
		return _pkcsAdvanceAlert;
	}

	public void setPkcsAdvanceAlert(String pkcsAdvanceAlert) {
		_pkcsAdvanceAlert = pkcsAdvanceAlert;
	}

	public String getTime() {
		return _time;
	}

	public void setTime(String time) {
		_time = time;
	}

	public int getTimePeriod() {
		return _timePeriod;
	}

	public void setTimePeriod(int timePeriod) {
		_timePeriod = timePeriod;
	}

	public boolean isSingleEmail() {
		return _singleEmail;
	}

	public void setSingleEmail(boolean singleEmail) {
		_singleEmail = singleEmail;
	}

	public int getPgpKeyCount() {
		return _pgpKeyCount;
	}

	public void setPgpKeyCount(int pgpKeyCount) {
		_pgpKeyCount = pgpKeyCount;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_singleEmail = false;
	}
}
