/*
 * Gathers helpers for the actions of remote-service authentication policies. The overloads of
 * setReferenceName and setAdvanceView unwrap each form type and then share one private
 * implementation, which names new policies and keeps the advanced or simple view in a cookie.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.LdapPolicyForm;
import com.ralreza.web.forms.RestAuthPolicyForm;
import com.ralreza.web.forms.SoapAuthPolicyForm;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;

/**
 * Base of the actions of the authentication policies that call a remote service.
 */
public abstract class AuthPolicyAction extends Action {

	/**
	 * A new policy takes its display name as its reference name; an invalid name is reported
	 * under "displayName".
	 */
	protected static void setReferenceName(SoapAuthPolicyForm form, ActionErrors errors, ManagedObject policy) {
		// The policy's display name must be set before this call, because it is copied as the
		// reference name.
		setReferenceName(form.isNewForm(), errors, policy);
	}

	protected static void setReferenceName(RestAuthPolicyForm form, ActionErrors errors, ManagedObject policy) {
		setReferenceName(form.isNewForm(), errors, policy);
	}

	protected static void setReferenceName(LdapPolicyForm form, ActionErrors errors, ManagedObject policy) {
		setReferenceName(form.isNewForm(), errors, policy);
	}

	/**
	 * Shows the policy in advanced or simple mode: the request's "showAdvanced" parameter ("true"
	 * or "false", kept in the given cookie for later visits), else the cookie, else simple mode.
	 */
	protected static void setAdvanceView(LdapPolicyForm form, HttpServletRequest req, HttpServletResponse resp,
			String cookieName) {
		form.setShowAdvanced(isAdvanceView(req, resp, cookieName));
	}

	protected static void setAdvanceView(RestAuthPolicyForm form, HttpServletRequest req, HttpServletResponse resp,
			String cookieName) {
		form.setShowAdvanced(isAdvanceView(req, resp, cookieName));
	}

	private static boolean isAdvanceView(HttpServletRequest req, HttpServletResponse resp, String cookieName) {
		String showAdvanced = req.getParameter("showAdvanced");
		// Only "true" or "false" (any case) is stored in the cookie; any other value is ignored
		// and the cookie decides.
		if ("true".equalsIgnoreCase(showAdvanced) || "false".equalsIgnoreCase(showAdvanced)) {
			WebUtils.addCookie(cookieName, showAdvanced, resp);
			// The cookie is set on the response, so it counts from the next request; this request
			// uses the parameter's value.
			return "true".equalsIgnoreCase(showAdvanced);
		}
		// Neither a valid parameter nor a cookie means simple mode.
		Cookie cookie = WebUtils.getCookie(cookieName, req);
		return cookie != null && "true".equalsIgnoreCase(cookie.getValue());
	}

	private static void setReferenceName(boolean isNew, ActionErrors errors, ManagedObject policy) {
		// Existing policies keep their reference name, so a new display name never renames them.
		if (isNew) {
			try {
				policy.setReferenceName(policy.getDisplayName());
			} catch (ValidationException e) {
				WebUtils.addError(errors, "displayName", e);
			}
		}
	}
}
