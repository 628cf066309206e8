/*
 * Creates the first administrator account and logs it straight in. Form fields are checked for
 * presence and for matching passwords before any policy is built. The account is then stored as a
 * super user, with the flag set again on the stored copy. Only when every step succeeded is the
 * HTTP session renewed and a web-admin login performed under the new session id.
 */
package com.ralreza.web.actions;

import com.ralreza.auth.LoginCredentials;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.FirstUserForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * The action to define the first user.
 */
public class FirstUserAction extends Action {
	
	/* (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		FirstUserForm fuf = (FirstUserForm) form;
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		
		AccessManager am = AccessManager.getInstance();
		
		String user = fuf.getUser();
		String password = fuf.getPassword();
		String confirmPassword = fuf.getConfirmPassword();
		
		if (StringUtils.isEmpty((CharSequence) user))
			errors.add("user", new ActionMessage("common.error.required"));
		
		if (StringUtils.isEmpty((CharSequence) password))
			errors.add("password", new ActionMessage("common.error.required"));
		

		if (StringUtils.isEmpty((CharSequence) confirmPassword))
			errors.add("confirmPassword", new ActionMessage("common.error.required"));

		// The mismatch check is skipped when the confirmation is empty, so an empty field shows
		// only the required message.
		if (!StringUtils.isEmpty((CharSequence) confirmPassword) && (!confirmPassword.equals(password)))
			errors.add("confirmPassword", new ActionMessage("firstUser.error.confirmPasswordWrong"));
		
		if (errors.isEmpty()) {
			UserPolicy up = new UserPolicy();
			
			// Name and password are set in separate try blocks, so both kinds of validation error
			// are reported together.
			try {
				up.setReferenceName(user);
				up.setDisplayName(user);
				
			} catch (ValidationException e) {
				WebUtils.addError(errors, "user", e);
				
			}
			
			try {
				up.setPassword(password);
			} catch (ValidationException e) {
				WebUtils.addError(errors, "password", e);
				
			}
			
			// A failure to set the flag here is ignored, because the flag is applied again after
			// storing.
			try {
				// The first account is always a super user.
				up.setSuperUser(true);
				
			} catch (ValidationException e) {
				// Ignored.
			}
			
			if (errors.isEmpty()) {
				try {
					am.addUserPolicy(up);
					
					// Set the super user flag again on the stored user.
					UserPolicy newUp = am.getUserPolicy(user);
					newUp.setSuperUser(true);
					am.modifyUserPolicy(newUp);
				} catch (ManagerException e) {
					WebUtils.addError(errors, e);
					
				} catch (ValidationException e) {
					WebUtils.addError(errors, e);
					
				}
			}
		}
		
		if (errors.isEmpty()) {
			boolean requestSessionValid = request.isRequestedSessionIdValid();
			HttpSession session = request.getSession();
			// An existing valid session is invalidated and replaced, so the login is bound to a
			// session id created after the account exists.
			if (requestSessionValid) {
				session.invalidate();
				session = request.getSession();
			}
		
			try {
				String clientIp = HttpUtil.getClientIp(request);
				// The client IP goes both into the credentials and as its own argument, together
				// with the remote port and the new session id.
				am.login(new LoginCredentials("forum", user, password, clientIp), session.getId(), ConnectionInterface.WEB_ADMIN, clientIp, request.getRemotePort());
			} catch (LoginException e) {
				// A failed login invalidates the fresh session, so no session from the failed
				// attempt is kept.
				session.invalidate();
				WebUtils.addError(errors, e);
			}
		}
		
		return WebUtils.findForward(request, mapping, errors);
	}
}
