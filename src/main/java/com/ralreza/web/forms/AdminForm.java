/*
 * Gives the admin forms one validation entry point: validate builds an empty error collection and
 * passes it through validateHook.
 */
package com.ralreza.web.forms;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Base of the admin forms. validate collects the form's errors through validateHook, which a
 * form overrides to add its own checks to the errors it is given.
 */
public abstract class AdminForm extends ActionForm {
	private static final long serialVersionUID = 1L;

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		// A fresh ActionErrors on every call, so errors from an earlier validation never carry
		// over. Whatever the hook returns is what Struts checks, and an empty result lets the
		// request go on.
		return validateHook(mapping, request, new ActionErrors());
	}

	/**
	 * Adds this form's errors to the given errors and returns them. The base adds none.
	 */
	public ActionErrors validateHook(ActionMapping mapping, HttpServletRequest request, ActionErrors errors) {
		return errors;
	}
}
