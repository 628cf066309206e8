/*
 * Carries the ids selected in a batch key import list and rejects a submission that has nothing
 * selected. Struts calls reset before filling the form from a request, so each request starts with
 * no selection, and validate logs the check and then adds a global error when the array is null or
 * empty.
 */
package com.ralreza.web.forms;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class BatchKeyImportListForm extends ActionForm {
	private static final long serialVersionUID = 1L;

	private String[] _selected;
	
	private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

	public String[] getSelected() {
		return _selected;
	}
	
	public void setSelected(String[] selected) {
		_selected = selected;
	}

	protected void validateSelected(ActionErrors errors) {
		if (_selected == null || _selected.length == 0) {
        	errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("common.error.nothingSelected"));
		}
	}

	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Without this, a form kept across requests would keep an earlier selection whenever the
		// new request has no boxes checked.
		_selected = null;
	}

	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();
		logger.finer("validating BatchKeyImportForm");
		validateSelected(errors);
		return errors;
	}
}
