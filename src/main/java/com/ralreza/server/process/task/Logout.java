/*
 * Ends the login session tied to the current request. It finds the request's session cookie and
 * passes the cookie's value, with the process state, to AccessSessionUtil.storeNewSession.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.server.security.access.LocalLoginModule;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.FSProjectNode;

import com.ralreza.util.CookieUtils;

import javax.servlet.http.Cookie;

/**
 * Processing task that ends the authenticated session of the request.
 */
@TaskLink(url = Logout.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/logout.png")
public final class Logout extends AbstractTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskLogout.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$

	/**
	 * Logs out the session of the request, named by the session cookie the gateway's login hands
	 * out (the project's session cookie name); a request without one is left as it is.
	 */
	@Override
	public void execute(final DataFunnel funnel, final ProcessState state) {
		final FSProjectNode node = state.getProjectNode();
		// A project node with session cookies turned on supplies its own cookie name; with no
		// node, or with session cookies off, the local login module's default name is used.
		final String name = (node != null && node.isSessionCookies()) ? node.getSessionCookieName() : LocalLoginModule.SESSION_COOKIE_NAME;
		// A state without a request yields no cookie, so the task does nothing rather than
		// failing.
		final Cookie cookie = state.getRequest() == null ? null : CookieUtils.findCookie(state.getRequest().getCookies(), name);
		if (cookie != null) {
			// Only the cookie's value is passed on; the cookie itself is not removed from the
			// response here.
			AccessSessionUtil.storeNewSession(cookie.getValue(), state);
		}
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_LOGOUT"); //$NON-NLS-1$
	}

	@Override
	public boolean supportsStreaming() {
		return true;
	}

	@Override
	public Logout clone() {
		return (Logout) super.clone();
	}
}
