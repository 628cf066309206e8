/*
 * Carries a weekly IDP schedule between its page and action: a reference id, names, the enabled
 * days, four seven-slot arrays of start and end hours and minutes, and a date range. Only the
 * display name and the shape and whole-number form of the times are checked here.
 */
package com.ralreza.web.forms;

import com.ralreza.util.StringUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Form of the IDP schedule page: per day of the week (Sunday first) whether the schedule is on and
 * its start and end time, and an optional date range (yyyy-MM-dd).
 */
public class IdpScheduleForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static final String DATE_PATTERN = "yyyy-MM-dd";

	private String _referenceId;
	private boolean _newForm;
	private String _displayName;
	private String _description;
	/**
	 * Starts as an empty array, and reset sets it back to one, rather than null, so code looping
	 * over it needs no null check when no day is ticked.
	 */
	private String[] _days = new String[0];
	/**
	 * Each time array is pre-sized to seven null entries, one per day, so a form that was never
	 * bound still has the length validateHook requires.
	 */
	private String[] _startHour = new String[7];
	private String[] _startMinute = new String[7];
	private String[] _endHour = new String[7];
	private String[] _endMinute = new String[7];
	private boolean _useDateRange;
	private String _startDate;
	private String _endDate;

	public String getReferenceId() { return _referenceId; }
	public void setReferenceId(String v) { _referenceId = v; }
	public boolean isNewForm() { return _newForm; }
	public void setNewForm(boolean v) { _newForm = v; }
	public String getDisplayName() { return _displayName; }
	public void setDisplayName(String v) { _displayName = v; }
	public String getDescription() { return _description; }
	public void setDescription(String v) { _description = v; }
	/** The enabled days, as day numbers 0 (Sunday) to 6. */
	public String[] getDays() { return _days; }
	public void setDays(String[] v) { _days = v; }
	public String[] getStartHour() { return _startHour; }
	public void setStartHour(String[] v) { _startHour = v; }
	public String[] getStartMinute() { return _startMinute; }
	public void setStartMinute(String[] v) { _startMinute = v; }
	public String[] getEndHour() { return _endHour; }
	public void setEndHour(String[] v) { _endHour = v; }
	public String[] getEndMinute() { return _endMinute; }
	public void setEndMinute(String[] v) { _endMinute = v; }
	public boolean isUseDateRange() { return _useDateRange; }
	public void setUseDateRange(boolean v) { _useDateRange = v; }
	public String getStartDate() { return _startDate; }
	public void setStartDate(String v) { _startDate = v; }
	public String getEndDate() { return _endDate; }
	public void setEndDate(String v) { _endDate = v; }

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// unchecked boxes are not submitted
		_newForm = false;
		_days = new String[0];
		_useDateRange = false;
	}

	/**
	 * The name is required and every time field is a whole number; the ranges are the schedule's
	 * to check.
	 */
	@Override
	public ActionErrors validateHook(ActionMapping mapping, HttpServletRequest request, ActionErrors errors) {
		if (StringUtils.isEmpty(_displayName)) {
			errors.add("displayName", new ActionMessage("common.error.required"));
		}
		// Walks the four time arrays in order. A null array, or one whose length is not seven,
		// adds one "times" required error and ends the loop. For example, if _startMinute has six
		// entries, every _startHour value is checked first, then the error is added, and _endHour
		// and _endMinute are never looked at. With four full arrays, all 28 values go through
		// checkInt with the key "times".
		for (String[] values : new String[][] {_startHour, _startMinute, _endHour, _endMinute}) {
			if (values == null || values.length != 7) {
				errors.add("times", new ActionMessage("common.error.required"));
				break;
			}
			for (String value : values) {
				IdpActionForm.checkInt(errors, "times", value);
			}
		}
		return errors;
	}
}
