/*
 * Runs the user list page: execute first performs create or delete when the mapping's parameter
 * names one. It then always reloads the users from the AccessManager singleton, so the page shows
 * the result of that change. Checks and failures go into the request's shared ActionErrors and are
 * passed to findForward.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.UserForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * The action of the user list (UserPolicy.LIST_LINK_URL): lists the admin users, creates one from
 * a name and password ("create") and removes the selected ones ("delete"). The user's other
 * settings are edited on the user page (UserAction).
 */
public class UserListAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		UserForm uf = (UserForm) form;
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		AccessManager am = AccessManager.getInstance();

		// Any other parameter, or none, only lists the users.
		String task = mapping.getParameter();
		if ("create".equals(task)) {
			create(uf, am, errors);
		} else if ("delete".equals(task)) {
			delete(uf, am, errors);
		}

		// Copied into a new ArrayList, so the sort and the form use a list separate from the
		// returned array. It is built after create or delete, so the list already shows their
		// effect.
		List<UserPolicy> list = new ArrayList<UserPolicy>(Arrays.asList(am.getUserPolicies()));
		WebUtils.sortByProperty(list, UserPolicy.class, "referenceName", true);
		uf.setList(list);

		return WebUtils.findForward(request, mapping, errors);
	}

	/** Create, checked as on the first user page. */
	private void create(UserForm uf, AccessManager am, ActionErrors errors) {
		String name = uf.getName();
		String password = uf.getPassword();
		if (StringUtils.isEmpty(name))
			errors.add("name", new ActionMessage("common.error.required"));
		// The confirmation is compared only when a password was given, so an empty password yields
		// one error rather than two.
		if (StringUtils.isEmpty(password))
			errors.add("password", new ActionMessage("common.error.required"));
		else if (!password.equals(uf.getConfirmPassword()))
			errors.add("confirmPassword", new ActionMessage("user.error.confirmPasswordWrong"));
		// Stops on any recorded error, including errors already in the request before this call,
		// because errors is the request's collection.
		if (!errors.isEmpty())
			return;

		UserPolicy up = new UserPolicy();
		try {
			// The typed name becomes both the reference name and the display name of the new user.
			up.setReferenceName(name);
			up.setDisplayName(name);
			up.setPassword(password);
			am.addUserPolicy(up);
			// Cleared only after a successful add, so the name field is empty when the list is
			// shown again.
			uf.setName(null);
		} catch (ValidationException | ManagerException e) {
			// A validation or manager failure is attached to the name field and carries the
			// exception's message.
			errors.add("name", new ActionMessage("common.msg", e.getMessage()));
		}
	}

	/** Delete. */
	private void delete(UserForm uf, AccessManager am, ActionErrors errors) {
		// Each removal is tried separately: a failure adds a global message and the loop goes on
		// to the next name.
		for (String name : uf.getSelected()) {
			try {
				am.removeUserPolicy(name);
			} catch (Exception e) {
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
			}
		}
	}
}
