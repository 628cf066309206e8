/*
 * Shows the active user sessions from AccessManager and logs out the sessions selected on the
 * page, with the Struts mapping parameter choosing which one happens. For display, each
 * SessionContext becomes a LoggedUsersForm.Session row with a link to the page for the user's
 * type, the current session flagged, and the login time formatted.
 */
package com.ralreza.web.actions;

import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.server.security.access.SessionContext;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.LoggedUsersForm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LoggedUsersAction extends Action {

	/**
	 * Sessions are fetched on both paths, but only the display path uses them; after a logout the
	 * list is not rebuilt here.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		LoggedUsersForm lookupForm = (LoggedUsersForm) form;
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		AccessManager accessManager = AccessManager.getInstance();
		List<SessionContext> sessions = accessManager.getActiveSessions();

		if ("logout".equals(mapping.getParameter())) {
			logout(lookupForm, accessManager);
		} else {
			populateList(lookupForm, sessions, accessManager.getCurrentSessionId());
		}

		return WebUtils.findForward(request, mapping, errors);
	}
	
	private void populateList(LoggedUsersForm form, List<SessionContext> sessions, String currentSessionId) {
		List<LoggedUsersForm.Session> lookups = new ArrayList<LoggedUsersForm.Session>(sessions.size());
		for (SessionContext sessionsContext : sessions) {
			LoggedUsersForm.Session session = new LoggedUsersForm.Session();
			AccessUser user = sessionsContext.getUser();
			session.setUserName(user.getUsername());
			String href = getHref(user);
			// Sessions on the serial CLI interface get an empty link whatever the user type.
			if (ConnectionInterface.CLI_SERIAL == sessionsContext.getConnectionInterface()) href = "";
			session.setHref(href);
			session.setType(user.getUserTypeDisplay());
			session.setSessionId(sessionsContext.getSessionName());
			// Marks the row whose session name matches the caller's own session id.
			session.setCurrentUser(currentSessionId.equals(sessionsContext.getSessionName()));
			session.setIface(sessionsContext.getConnectionInterface());
			// The start time is treated as epoch milliseconds and rendered with Date.toString in
			// the JVM's default time zone.
			session.setLoginTime(new Date(sessionsContext.getStartTime()).toString());
			session.setRemoteAddress(sessionsContext.getUserName());
			session.setDisplaySessionId(sessionsContext.getFullSequenceKey());
			
			lookups.add(session);
		}
		form.setList(lookups);
	}

	/**
	 * Maps the user's numeric type code to the admin page for that account, appending the user or
	 * identity server name where the page needs one; any code without a case gets an empty link.
	 */
	public static String getHref(AccessUser user) {
		switch (user.getUserType()) {
			case 0:
				return "showUser.do?name=" + user.getUsername();
			case 1:
				return "showLdapPolicy.do?dynamic=true&policyName=" + user.getIdentityServerName();
			case 2:
				return "showSiteMinderPolicy.do?policyName=" + user.getIdentityServerName();
			case 3:
				return "showOracleAM.do";
			case 4:
				return "showTivoliPolicy.do?policyName=" + user.getIdentityServerName();
			case 7:
				return "showSoapAuthPolicy.do?referenceName=" + user.getIdentityServerName();
			case 10:
				return "showSunAuth.do";
			case 15: 
				return "/webadmin/auth/okta/oktaPolicy";
			default:
				return "";
		}
	}

	/**
	 * Each selected session id is passed to AccessManager.logout in turn.
	 */
	private void logout(LoggedUsersForm form, AccessManager accessManager) {
		String[] ids = form.getSelected();
		for (String id : ids) {
			accessManager.logout(id);
		}
	}
}
