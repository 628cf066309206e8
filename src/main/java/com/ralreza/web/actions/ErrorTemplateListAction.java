/*
 * Shows all error templates and can first delete the selected ones or restore the default
 * templates, depending on the mapping parameter. Either task runs before populateList, so the list
 * that is returned always reflects the change. Removal and reset failures become global messages
 * instead of aborting the request.
 */
package com.ralreza.web.actions;

import com.ralreza.server.listener.error.ErrorManager;
import com.ralreza.server.listener.error.UnableToRemoveTemplateException;
import com.ralreza.server.rbac.AccessException;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.ListForm;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;
import com.ralreza.web.uiobjects.UiTemplate;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * The action to display the list of error templates
 */
public class ErrorTemplateListAction extends Action {
	
	/**
	 * Constructor.
	 */
	public ErrorTemplateListAction() {
		// Empty.
	}

	/* (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ListForm<UiTemplate> etlf = (ListForm<UiTemplate>) form;
		ActionErrors errors = WebUtils.getOrCreateErrors(request);


		ErrorManager errorManager = ErrorManager.getInstance();
		
		String task = mapping.getParameter();
		if ("delete".equals(task))
			delete(etlf, errorManager, errors);
		
		if ("restore".equals(task))
			reset(etlf, errorManager, errors);
		
		populateList(request, etlf, errorManager);
		
		return WebUtils.findForward(request, mapping, errors);
	}
	
	/** Populate list. */
	private void populateList(HttpServletRequest request, ListForm<UiTemplate> etlf, ErrorManager errorManager) {
		// The null arguments and the typed empty array are passed straight to the factory, and the
		// array fixes the element type of the UiTemplate array it returns.
		UiTemplate[] uiTemplates = UiManagedObjectFactory.createUiManagedObjects(errorManager.getTemplates(), null, null, new UiTemplate[0]);
		// Arrays.asList gives a fixed-size view backed by the array, so the form's list cannot
		// grow or shrink.
		etlf.setList(Arrays.asList(uiTemplates));
	}

	/** Delete templates. */
	private void delete(ListForm<UiTemplate> etlf, ErrorManager errorManager, ActionErrors errors) {
		// Each name is removed on its own, so one template that cannot be removed only adds a
		// message and does not stop the rest.
		for (int i=0; i<etlf.getSelected().length; i++) {
			String templateName = etlf.getSelected()[i];
			
			try {
				errorManager.removeTemplate(templateName);
			} catch (UnableToRemoveTemplateException e) {
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("errorTemplateList.error.delete", e.getMessage()));
			}
		}
	}
	
	/** Reset templates to default. */
	private void reset(ListForm<UiTemplate> etlf, ErrorManager errorManager,
			ActionErrors errors) {
		try {
			// An AccessException is shown as a plain global message with the exception's text.
			errorManager.resetDefaultTemplates();
		} catch (AccessException e) {
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
		}
	}
}
