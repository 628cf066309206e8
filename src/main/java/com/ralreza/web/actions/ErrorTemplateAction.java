/*
 * Edits a single error-page template, with the mapping parameter selecting save/create, new, or
 * display. The template being edited is found by the form's oldName. When there is none, save
 * builds a fresh Template, and "new" starts from a copy of the manager's default template.
 * populateForm copies template fields into the form and warns when the stored HTTP code is outside
 * 400–599. save validates the form, copies it onto the template and stores it only when the
 * request's error collection is empty. Validation and duplicate-name failures are turned into
 * field errors rather than thrown.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.error.DuplicateTemplateException;
import com.ralreza.server.listener.error.ErrorManager;
import com.ralreza.server.listener.error.Template;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.ErrorTemplateForm;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * The Struts action for the error template.
 */
public class ErrorTemplateAction extends Action {
    /**
     * Inclusive bounds of the 4xx/5xx range, checked only when a template is displayed. For
     * example, a stored code of 302 still fills the form but adds a warning on httpErrorCode.
     */
    private static final int MIN_HTTP_ERROR_CODE = 400;
    private static final int MAX_HTTP_ERROR_CODE = 599;
	
	/**
	 * Constructor.
	 */
	public ErrorTemplateAction() {
		// Empty.
	}
	
	/* (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ErrorTemplateForm etf = (ErrorTemplateForm) form;
		ActionErrors errors = WebUtils.getOrCreateErrors(request);

		String task = mapping.getParameter();
		
		ErrorManager errorManager = ErrorManager.getInstance();
		
		Template template = null;
		
		String oldName = etf.getOldName();
		// The template stays null when oldName is empty, which lets save treat the request as
		// creating a new template.
		if (!StringUtils.isEmpty((CharSequence) oldName))
			template = errorManager.getTemplate(oldName);
		
		if ("save".equals(task) || "create".equals(task)) {
			
			save(etf, template, errors, errorManager);

		} else if ("new".equals(task)) {
			
			etf.setNewTemplate(true);
			// The form is flagged as new before it is filled, and it is filled from a copy, so
			// editing it leaves the default template itself unchanged.
			populateForm(etf, errors, Template.create(errorManager.getDefaultTemplate()));

		} else {
			
			if (template != null)
				populateForm(etf, errors, template);
		}
		
		return WebUtils.findForward(request, mapping, errors);
	}
	
	private void populateForm(ErrorTemplateForm etf, ActionErrors errors, Template template) {
		int httpErrorCode = template.getErrorCode();
		String strErrorCode = httpErrorCode + "";
		etf.setName(template.getName());
		etf.setHttpErrorCode(strErrorCode);
		String contentType = template.getContentType();
		etf.setContentType(contentType);
		etf.setDefaultFormat(template.readDefaultFormat());
		etf.setSoapFaultDetailFormat(template.readSoapFaultDetailFormat());
		etf.setSoapHeaderFaultDetailFormat(template.readSoapHeaderFaultDetailFormat());
		etf.setSuppressFaultHandling(template.isSuppressFaultHandling());
		etf.setUseRequestFilter(template.isUseRequestFilter());
		etf.setProcess(template.getProcessName());
		// The enum name is stored in the form so that save can turn it back with
		// ProcessType.valueOf.
		etf.setProcessType(template.getProcessType().name());
		etf.setJsonTemplate(ContentTypeUtils.isJsonType(contentType));
		
		if (httpErrorCode < MIN_HTTP_ERROR_CODE || httpErrorCode > MAX_HTTP_ERROR_CODE) {
		    errors.add("httpErrorCode", new ActionMessage("errorTemplate.invalidErrorCode"));
		}
		
		populateDropdowns(etf);
	}

	private void populateDropdowns(ErrorTemplateForm etf) {
		etf.setTaskListGroupDropdown(TaskListGroupAction.getTaskListGroupDropdown());
	}
	
	private void save(ErrorTemplateForm etf, Template template, ActionErrors errors, ErrorManager errorManager) {
		try {
			// A non-numeric code throws NumberFormatException here, before any template field is
			// touched, and the last catch reports it on httpErrorCode.
			int httpErrorCode = Integer.parseInt(etf.getHttpErrorCode());
			String contentType = etf.getContentType();
			
			Template tmplt = template;
			if (tmplt == null)
				tmplt = new Template();
			
			tmplt.setName(etf.getName());
			tmplt.setErrorCode(httpErrorCode);
			
			if (StringUtils.isBlank(contentType)) {
				errors.add("contentType", new ActionMessage("common.error.required"));
			} else {
				try {
					// The javax.mail ContentType parser is used only to validate the value. If it
					// fails, the content type is left unchanged and an error is recorded.
					new ContentType(contentType);
					tmplt.setContentType(contentType);
					
				} catch (ParseException e) {
					errors.add("contentType", new ActionMessage("errorTemplate.invalidContentType", e.getMessage()));
				}  
			}
			
			tmplt.writeDefaultFormat(etf.getDefaultFormat());
			tmplt.writeSoapFaultDetailFormat(etf.getSoapFaultDetailFormat());
			tmplt.writeSoapHeaderFaultDetailFormat(etf.getSoapHeaderFaultDetailFormat());
			tmplt.setSuppressFaultHandling(etf.isSuppressFaultHandling());
			tmplt.setUseRequestFilter(etf.isUseRequestFilter());
			tmplt.setProcessName(etf.getProcess());
			// An unknown or null process type name throws an exception that none of the catches
			// below handle, so it leaves execute.
			tmplt.setProcessType(ProcessType.valueOf(etf.getProcessType()));
			
			// Only positivity is enforced on save. A code such as 200 is stored, and it draws the
			// range warning later when the template is displayed.
			if (httpErrorCode <= 0) {
				errors.add("httpErrorCode", new ActionMessage("common.error.positiveInt"));
			}
			
			// errors is the request-wide collection from WebUtils, so any message already in it
			// also blocks the store.
			if (errors.isEmpty()) {
				errorManager.store(tmplt);
			}
				
		}  catch (ValidationException e) {
			errors.add("name", new ActionMessage("common.msg", e.getMessage()));
			
		} catch (DuplicateTemplateException e) {
			errors.add("name", new ActionMessage("common.error.nameAlreadyInUse", e.getMessage()));
			
		} catch (NumberFormatException e) {
			errors.add("httpErrorCode", new ActionMessage("common.error.positiveInt"));
		}
	}
}
