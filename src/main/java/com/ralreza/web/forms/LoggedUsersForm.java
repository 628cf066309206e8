/*
 * Holds the rows of a logged-in sessions listing. The form extends BaseListForm and declares only
 * the nested Session bean, one instance per session, filled and read through plain getters and
 * setters; nothing here builds, sorts or checks the rows.
 */
package com.ralreza.web.forms;

import com.ralreza.server.security.access.ConnectionInterface;

public class LoggedUsersForm extends BaseListForm {
	private static final long serialVersionUID = 1L;


	/**
	 * One session row with no constructor, so every field starts as null or false and stays so
	 * until its setter is called.
	 */
	public static class Session {
		private boolean _currentUser;
		private String _displaySessionId;
		private String _href;
		/**
		 * The row keeps the ConnectionInterface object itself, as the setter assigns the reference
		 * it is given, unlike the String fields beside it.
		 */
		private ConnectionInterface _iface;
		/**
		 * Held as a String, so the row does no date parsing or formatting of its own.
		 */
		private String _loginTime;
		private String _remoteAddress;
		private String _sessionId;
		private String _type;
		private String _userName;

		public boolean isCurrentUser() {
			return _currentUser;
		}

		public void setCurrentUser(boolean currentUser) {
			_currentUser = currentUser;
		}

		public String getDisplaySessionId() {
			return _displaySessionId;
		}

		public void setDisplaySessionId(String displaySessionId) {
			_displaySessionId = displaySessionId;
		}

		public String getHref() {
			return _href;
		}

		public void setHref(String href) {
			_href = href;
		}

		public ConnectionInterface getIface() {
			return _iface;
		}

		public void setIface(ConnectionInterface iface) {
			_iface = iface;
		}

		public String getLoginTime() {
			return _loginTime;
		}

		public void setLoginTime(String loginTime) {
			_loginTime = loginTime;
		}

		public String getRemoteAddress() {
			return _remoteAddress;
		}

		public void setRemoteAddress(String remoteAddress) {
			_remoteAddress = remoteAddress;
		}

		public String getSessionId() {
			return _sessionId;
		}

		public void setSessionId(String sessionId) {
			_sessionId = sessionId;
		}

		public String getType() {
			return _type;
		}

		public void setType(String type) {
			_type = type;
		}

		public String getUserName() {
			return _userName;
		}

		public void setUserName(String userName) {
			_userName = userName;
		}
	}
}
