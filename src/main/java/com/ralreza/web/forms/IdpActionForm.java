/*
 * Holds one IDP action as form fields: a checkbox flag for each response, text fields for its
 * wait, target policy or name, and a dropdown source per target kind. The dropdown getters ask the
 * managers' singletons on every call, so a page sees the current policies and task lists. reset
 * clears the flags before the setters run, and validateHook checks the name and that each numeric
 * text field parses as an int.
 */
package com.ralreza.web.forms;

import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Form of the IDP action page: what an intrusion detection rule does when it fires (abort, log,
 * alert, trap, run a task list, quarantine, restrict access).
 */
public class IdpActionForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _referenceId;
	private boolean _newForm;
	private String _displayName;
	private String _description;
	private boolean _abort;
	private boolean _stealth;
	private boolean _logging;
	/**
	 * The numeric fields start at "0" so a new form passes the int checks before the user enters
	 * anything.
	 */
	private String _loggingWait = "0";
	private boolean _useAlert;
	private String _userPolicy;
	private String _alertWait = "0";
	private boolean _snmpTrapAlert;
	private String _snmpTrapWait = "0";
	private boolean _processAlert;
	private String _processType;
	/**
	 * Chosen from getProcessNames, which mixes task list groups and task lists in one list, so the
	 * value alone may name either kind.
	 */
	private String _processName;
	private boolean _useQuarantineToDatabase;
	private String _quarantineDatabasePolicy;
	private boolean _useQuarantineToRemotePolicy;
	private String _quarantineRemotePolicy;
	private String _quarantineRemotePolicyPath;
	private boolean _useAuditDatabase;
	private String _auditDatabasePolicy;
	/**
	 * Free text; unlike the period below it, validateHook does not check it.
	 */
	private String _accessRestriction;
	private String _accessRestrictionPeriod = "0";
	/**
	 * Only the parse is tested here, so 150 or -5 get through validateHook.
	 */
	private String _throttlePercent = "0";

	public String getReferenceId() { return _referenceId; }
	public void setReferenceId(String v) { _referenceId = v; }
	public boolean isNewForm() { return _newForm; }
	public void setNewForm(boolean v) { _newForm = v; }
	public String getDisplayName() { return _displayName; }
	public void setDisplayName(String v) { _displayName = v; }
	public String getDescription() { return _description; }
	public void setDescription(String v) { _description = v; }
	public boolean isAbort() { return _abort; }
	public void setAbort(boolean v) { _abort = v; }
	public boolean isStealth() { return _stealth; }
	public void setStealth(boolean v) { _stealth = v; }
	public boolean isLogging() { return _logging; }
	public void setLogging(boolean v) { _logging = v; }
	public String getLoggingWait() { return _loggingWait; }
	public void setLoggingWait(String v) { _loggingWait = v; }
	public boolean isUseAlert() { return _useAlert; }
	public void setUseAlert(boolean v) { _useAlert = v; }
	public String getUserPolicy() { return _userPolicy; }
	public void setUserPolicy(String v) { _userPolicy = v; }
	public String getAlertWait() { return _alertWait; }
	public void setAlertWait(String v) { _alertWait = v; }
	public boolean isSnmpTrapAlert() { return _snmpTrapAlert; }
	public void setSnmpTrapAlert(boolean v) { _snmpTrapAlert = v; }
	public String getSnmpTrapWait() { return _snmpTrapWait; }
	public void setSnmpTrapWait(String v) { _snmpTrapWait = v; }
	public boolean isProcessAlert() { return _processAlert; }
	public void setProcessAlert(boolean v) { _processAlert = v; }
	public String getProcessType() { return _processType; }
	public void setProcessType(String v) { _processType = v; }
	public String getProcessName() { return _processName; }
	public void setProcessName(String v) { _processName = v; }
	public boolean isUseQuarantineToDatabase() { return _useQuarantineToDatabase; }
	public void setUseQuarantineToDatabase(boolean v) { _useQuarantineToDatabase = v; }
	public String getQuarantineDatabasePolicy() { return _quarantineDatabasePolicy; }
	public void setQuarantineDatabasePolicy(String v) { _quarantineDatabasePolicy = v; }
	public boolean isUseQuarantineToRemotePolicy() { return _useQuarantineToRemotePolicy; }
	public void setUseQuarantineToRemotePolicy(boolean v) { _useQuarantineToRemotePolicy = v; }
	public String getQuarantineRemotePolicy() { return _quarantineRemotePolicy; }
	public void setQuarantineRemotePolicy(String v) { _quarantineRemotePolicy = v; }
	public String getQuarantineRemotePolicyPath() { return _quarantineRemotePolicyPath; }
	public void setQuarantineRemotePolicyPath(String v) { _quarantineRemotePolicyPath = v; }
	public boolean isUseAuditDatabase() { return _useAuditDatabase; }
	public void setUseAuditDatabase(boolean v) { _useAuditDatabase = v; }
	public String getAuditDatabasePolicy() { return _auditDatabasePolicy; }
	public void setAuditDatabasePolicy(String v) { _auditDatabasePolicy = v; }
	public String getAccessRestriction() { return _accessRestriction; }
	public void setAccessRestriction(String v) { _accessRestriction = v; }
	public String getAccessRestrictionPeriod() { return _accessRestrictionPeriod; }
	public void setAccessRestrictionPeriod(String v) { _accessRestrictionPeriod = v; }
	public String getThrottlePercent() { return _throttlePercent; }
	public void setThrottlePercent(String v) { _throttlePercent = v; }

	/**
	 * Each call rebuilds the list from AccessManager, so nothing is cached in the form and a
	 * policy added since the last render shows up.
	 */
	public List<Pair<String, String>> getUserPolicies() {
		return WebUtils.getDropdown(AccessManager.getInstance().getUserPolicies());
	}

	public List<Pair<String, String>> getDatabasePolicies() {
		return WebUtils.getDropdown(DatabaseManager.getInstance().getDatabasePolicies());
	}

	public List<Pair<String, String>> getRemotePolicies() {
		// Lists only policies of the AbstractRemotePolicy type from the CommunicationManager, not
		// every listener policy.
		return WebUtils.getDropdown(CommunicationManager.getInstance().listPoliciesOfType(AbstractRemotePolicy.class));
	}

	/** The task list groups, then the task lists, that can be named as the process. */
	public List<Pair<String, String>> getProcessNames() {
		// The group entries are taken first and the task lists appended after, so groups head the
		// dropdown.
		List<Pair<String, String>> names = WebUtils.getDropdown(TaskListManager.getInstance().getTaskListGroups());
		// addAll changes the list that getDropdown returned for the groups, so that list has to be
		// modifiable or this throws UnsupportedOperationException.
		names.addAll(WebUtils.getDropdown(TaskListManager.getInstance().getTaskLists()));
		return names;
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// unchecked boxes are not submitted
		_newForm = false;
		_abort = false;
		_stealth = false;
		_logging = false;
		_useAlert = false;
		_snmpTrapAlert = false;
		_processAlert = false;
		_useQuarantineToDatabase = false;
		_useQuarantineToRemotePolicy = false;
		_useAuditDatabase = false;
	}

	/**
	 * The name is required and the waits, the period and the percent are whole numbers; the
	 * ranges are the manager's to check.
	 */
	@Override
	public ActionErrors validateHook(ActionMapping mapping, HttpServletRequest request, ActionErrors errors) {
		// The missing-name error does not stop the method; every numeric field is still checked,
		// so one submit can report all its errors.
		if (StringUtils.isEmpty(_displayName)) {
			errors.add("displayName", new ActionMessage("common.error.required"));
		}
		checkInt(errors, "loggingWait", _loggingWait);
		checkInt(errors, "alertWait", _alertWait);
		checkInt(errors, "snmpTrapWait", _snmpTrapWait);
		checkInt(errors, "accessRestrictionPeriod", _accessRestrictionPeriod);
		checkInt(errors, "throttlePercent", _throttlePercent);
		return errors;
	}

	/**
	 * Package-private and static, so other forms in this package can call it as well.
	 */
	static void checkInt(ActionErrors errors, String field, String value) {
		try {
			// A null value becomes an empty string, which fails to parse, so a missing field is
			// reported like bad text. Spaces at either end are trimmed: " 30 " passes, while
			// "1.5", "abc" and "3000000000" (past Integer.MAX_VALUE) fail.
			Integer.parseInt(value == null ? "" : value.trim());
		} catch (NumberFormatException e) {
			// At most one message per call, keyed by the field's property name.
			errors.add(field, new ActionMessage("common.error.int"));
		}
	}
}
