/*
 * Holds a report schedule being edited: the frequency, the day of week or month, the time and
 * AM/PM choice, the output formats and the recipients. Struts binds the choices from the request,
 * and the action supplies the day, user and AM/PM dropdowns. No reset is overridden here, so no
 * field is cleared before binding in this class.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;

import java.util.List;

public class WsdlReportScheduleForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	/**
	 * An int bound from the selected AM/PM option. The options in _amPmDropdown pair an Integer
	 * with a label, so their values are whole numbers that fit this field.
	 */
	private int _amPm;
	/**
	 * _dayOfMonth is a String while _dayOfWeek is an int, so the day of month reaches the action
	 * unconverted.
	 */
	private String _dayOfMonth;
	private int _dayOfWeek;
	/**
	 * Arrays take every posted value of a repeated parameter, so several formats, and likewise
	 * several system users, can be chosen at once.
	 */
	private String[] _format;
	private String _frequency;
	private String _otherEmails;
	private String _policyID;
	private String[] _systemUsers;
	private String _time;
	/**
	 * A raw list whose element type is not fixed here. Because _dayOfWeek is an int, the value
	 * each option carries must convert to a whole number.
	 */
	private List _daysOfWeekDropdown;
	private List<String> _userDropdown;

	public int getAmPm() {
		return _amPm;
	}

	public void setAmPm(int amPm) {
		_amPm = amPm;
	}

	public String getDayOfMonth() {
		return _dayOfMonth;
	}

	public void setDayOfMonth(String dayOfMonth) {
		_dayOfMonth = dayOfMonth;
	}

	public int getDayOfWeek() {
		return _dayOfWeek;
	}

	public void setDayOfWeek(int dayOfWeek) {
		_dayOfWeek = dayOfWeek;
	}

	public String[] getFormat() {
		return _format;
	}

	public void setFormat(String[] format) {
		_format = format;
	}

	public String getFrequency() {
		return _frequency;
	}

	public void setFrequency(String frequency) {
		_frequency = frequency;
	}

	public String getOtherEmails() {
		return _otherEmails;
	}

	public void setOtherEmails(String otherEmails) {
		_otherEmails = otherEmails;
	}

	public String getPolicyID() {
		return _policyID;
	}

	public void setPolicyID(String policyID) {
		_policyID = policyID;
	}

	public String[] getSystemUsers() {
		return _systemUsers;
	}

	public void setSystemUsers(String[] systemUsers) {
		_systemUsers = systemUsers;
	}

	public String getTime() {
		return _time;
	}

	public void setTime(String time) {
		_time = time;
	}

	public List getDaysOfWeekDropdown() {
		return _daysOfWeekDropdown;
	}

	public void setDaysOfWeekDropdown(List daysOfWeekDropdown) {
		_daysOfWeekDropdown = daysOfWeekDropdown;
	}

	public List<String> getUserDropdown() {
		return _userDropdown;
	}

	public void setUserDropdown(List<String> userDropdown) {
		_userDropdown = userDropdown;
	}

	private List<Pair<Integer,String>> _amPmDropdown;

	public List<Pair<Integer,String>> getAmPmDropdown() {
		return _amPmDropdown;
	}

	public void setAmPmDropdown(List<Pair<Integer,String>> amPmDropdown) {
		_amPmDropdown = amPmDropdown;
	}

	private String _reportName;

	public String getReportName() {
		return _reportName;
	}

	public void setReportName(String reportName) {
		_reportName = reportName;
	}
}
