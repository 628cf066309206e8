/*
 * Holds the redirect policy page's values for Struts to bind and render. For each of four events
 * it keeps five values: a redirect flag, a URI, a use-host flag, a process name and a process
 * type. A URI parameter name and an include-original-URI flag sit beside them with one value for
 * the whole policy. Struts calls reset before binding the request, so the checkbox flags start
 * false and only checked boxes turn them on. validateHook then requires a display name, and
 * getProcessNames supplies the task list groups and task lists offered for the process name
 * selects.
 */
package com.ralreza.web.forms;

import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Form of the redirect policy page: for each event (no credentials, authentication failed or
 * succeeded, error) whether and where the client is redirected.
 */
public class RedirectPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _referenceId;
	private boolean _newForm;
	private String _displayName;
	private String _description;
	/**
	 * The per-event names are not uniform (NoCredentials, OnAuthFails, OnAuthSuccess, and
	 * OnAuthSucceedsUri for the success URI). Struts binds request parameters through the getter
	 * and setter names, so renaming an accessor also changes the parameter name the page must
	 * send.
	 */
	private boolean _redirectNoCredentials;
	private String _noCredentialsUri;
	private boolean _useHostOnNoCredentials;
	/**
	 * Each event's process name and type are separate strings set side by side. The name is picked
	 * from the getProcessNames dropdown, which mixes task list groups and task lists in one list.
	 */
	private String _processNameOnNoCredentials;
	private String _processTypeOnNoCredentials;
	private boolean _redirectOnAuthFails;
	private String _onAuthFailsUri;
	private boolean _useHostOnAuthFails;
	private String _processNameOnAuthFails;
	private String _processTypeOnAuthFails;
	private boolean _redirectOnAuthSuccess;
	private String _onAuthSucceedsUri;
	private boolean _useHostOnAuthSucceeds;
	private String _processNameOnAuthSuccess;
	private String _processTypeOnAuthSuccess;
	private boolean _redirectOnError;
	private String _onErrorUri;
	private boolean _useHostOnError;
	private String _processNameOnError;
	private String _processTypeOnError;
	/**
	 * Unlike the fields above, these two are not repeated per event: the form holds a single value
	 * of each for the whole policy.
	 */
	private String _uriParameterName;
	private boolean _includeOriginalUri;

	public String getReferenceId() { return _referenceId; }
	public void setReferenceId(String v) { _referenceId = v; }
	public boolean isNewForm() { return _newForm; }
	public void setNewForm(boolean v) { _newForm = v; }
	public String getDisplayName() { return _displayName; }
	public void setDisplayName(String v) { _displayName = v; }
	public String getDescription() { return _description; }
	public void setDescription(String v) { _description = v; }
	public boolean isRedirectNoCredentials() { return _redirectNoCredentials; }
	public void setRedirectNoCredentials(boolean v) { _redirectNoCredentials = v; }
	public String getNoCredentialsUri() { return _noCredentialsUri; }
	public void setNoCredentialsUri(String v) { _noCredentialsUri = v; }
	public boolean isUseHostOnNoCredentials() { return _useHostOnNoCredentials; }
	public void setUseHostOnNoCredentials(boolean v) { _useHostOnNoCredentials = v; }
	public String getProcessNameOnNoCredentials() { return _processNameOnNoCredentials; }
	public void setProcessNameOnNoCredentials(String v) { _processNameOnNoCredentials = v; }
	public String getProcessTypeOnNoCredentials() { return _processTypeOnNoCredentials; }
	public void setProcessTypeOnNoCredentials(String v) { _processTypeOnNoCredentials = v; }
	public boolean isRedirectOnAuthFails() { return _redirectOnAuthFails; }
	public void setRedirectOnAuthFails(boolean v) { _redirectOnAuthFails = v; }
	public String getOnAuthFailsUri() { return _onAuthFailsUri; }
	public void setOnAuthFailsUri(String v) { _onAuthFailsUri = v; }
	public boolean isUseHostOnAuthFails() { return _useHostOnAuthFails; }
	public void setUseHostOnAuthFails(boolean v) { _useHostOnAuthFails = v; }
	public String getProcessNameOnAuthFails() { return _processNameOnAuthFails; }
	public void setProcessNameOnAuthFails(String v) { _processNameOnAuthFails = v; }
	public String getProcessTypeOnAuthFails() { return _processTypeOnAuthFails; }
	public void setProcessTypeOnAuthFails(String v) { _processTypeOnAuthFails = v; }
	public boolean isRedirectOnAuthSuccess() { return _redirectOnAuthSuccess; }
	public void setRedirectOnAuthSuccess(boolean v) { _redirectOnAuthSuccess = v; }
	public String getOnAuthSucceedsUri() { return _onAuthSucceedsUri; }
	public void setOnAuthSucceedsUri(String v) { _onAuthSucceedsUri = v; }
	public boolean isUseHostOnAuthSucceeds() { return _useHostOnAuthSucceeds; }
	public void setUseHostOnAuthSucceeds(boolean v) { _useHostOnAuthSucceeds = v; }
	public String getProcessNameOnAuthSuccess() { return _processNameOnAuthSuccess; }
	public void setProcessNameOnAuthSuccess(String v) { _processNameOnAuthSuccess = v; }
	public String getProcessTypeOnAuthSuccess() { return _processTypeOnAuthSuccess; }
	public void setProcessTypeOnAuthSuccess(String v) { _processTypeOnAuthSuccess = v; }
	public boolean isRedirectOnError() { return _redirectOnError; }
	public void setRedirectOnError(boolean v) { _redirectOnError = v; }
	public String getOnErrorUri() { return _onErrorUri; }
	public void setOnErrorUri(String v) { _onErrorUri = v; }
	public boolean isUseHostOnError() { return _useHostOnError; }
	public void setUseHostOnError(boolean v) { _useHostOnError = v; }
	public String getProcessNameOnError() { return _processNameOnError; }
	public void setProcessNameOnError(String v) { _processNameOnError = v; }
	public String getProcessTypeOnError() { return _processTypeOnError; }
	public void setProcessTypeOnError(String v) { _processTypeOnError = v; }
	public String getUriParameterName() { return _uriParameterName; }
	public void setUriParameterName(String v) { _uriParameterName = v; }
	public boolean isIncludeOriginalUri() { return _includeOriginalUri; }
	public void setIncludeOriginalUri(boolean v) { _includeOriginalUri = v; }

	/** The task list groups, then the task lists, that can be named as the process. */
	public List<Pair<String, String>> getProcessNames() {
		// getDropdown turns the groups into pairs, and the task lists are appended to that same
		// list. Groups therefore always come first. A name used by both a group and a task list
		// shows up twice, because addAll does not drop duplicates.
		List<Pair<String, String>> names = WebUtils.getDropdown(TaskListManager.getInstance().getTaskListGroups());
		names.addAll(WebUtils.getDropdown(TaskListManager.getInstance().getTaskLists()));
		return names;
	}

	/**
	 * Only the ten boolean fields are cleared. The string fields keep their previous values until
	 * the request supplies new ones during binding.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// unchecked boxes are not submitted
		_newForm = false;
		// Each event's redirect flag and use-host flag are cleared together, so an event whose
		// boxes are both unchecked binds with both flags false.
		_redirectNoCredentials = false;
		_useHostOnNoCredentials = false;
		_redirectOnAuthFails = false;
		_useHostOnAuthFails = false;
		_redirectOnAuthSuccess = false;
		_useHostOnAuthSucceeds = false;
		_redirectOnError = false;
		_useHostOnError = false;
		// The single shared flag is cleared the same way as the per-event ones.
		_includeOriginalUri = false;
	}

	/**
	 * Adds to and returns the very errors object it receives. An empty display name adds one
	 * common.error.required message keyed to the displayName property, so the page can show it
	 * beside that field. No other field is checked here, including the URIs of events whose
	 * redirect is on.
	 */
	@Override
	public ActionErrors validateHook(ActionMapping mapping, HttpServletRequest request, ActionErrors errors) {
		if (StringUtils.isEmpty(_displayName)) {
			errors.add("displayName", new ActionMessage("common.error.required"));
		}
		return errors;
	}
}
