/*
 * Holds the route task's settings: a remote path and a remote policy name, each with its own
 * enable flag, a chosen route action, and the entries of two dropdowns. Remote entries are
 * read-only groups of name, display name, URI and link URL, while the action dropdown is a list of
 * string pairs. The two enable flags are cleared before binding, and the text choices keep their
 * old values when a request omits them.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class TaskRouteForm extends TaskForm {
	private static final long serialVersionUID = 1L;

	/**
	 * The path and policy name are stored whether or not their enable flags are set; this form
	 * does not decide which one counts.
	 */
	private String _remotePath;
	private String _remotePolicyName;
	private String _routeAction;
	private boolean _remotePathEnabled;
	private boolean _remotePolicyEnabled;
	private List<Remote> _remotePolicyDropdown;

	public String getRemotePath() {
		return _remotePath;
	}

	public void setRemotePath(String remotePath) {
		_remotePath = remotePath;
	}

	public String getRemotePolicyName() {
		return _remotePolicyName;
	}

	public void setRemotePolicyName(String remotePolicyName) {
		_remotePolicyName = remotePolicyName;
	}

	public String getRouteAction() {
		return _routeAction;
	}

	public void setRouteAction(String routeAction) {
		_routeAction = routeAction;
	}

	public boolean isRemotePathEnabled() {
		return _remotePathEnabled;
	}

	public void setRemotePathEnabled(boolean remotePathEnabled) {
		_remotePathEnabled = remotePathEnabled;
	}

	public boolean isRemotePolicyEnabled() {
		return _remotePolicyEnabled;
	}

	public void setRemotePolicyEnabled(boolean remotePolicyEnabled) {
		_remotePolicyEnabled = remotePolicyEnabled;
	}

	public List<Remote> getRemotePolicyDropdown() {
		return _remotePolicyDropdown;
	}

	public void setRemotePolicyDropdown(List<Remote> remotePolicyDropdown) {
		_remotePolicyDropdown = remotePolicyDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_remotePathEnabled = false;
		_remotePolicyEnabled = false;
	}

	/**
	 * A dropdown entry whose four strings are set only by the constructor and exposed only through
	 * getters, so an entry cannot be edited through this form once it is built.
	 */
	public static class Remote {
		private String _name;
		private String _displayName;
		private String _uri;
		private String _linkUrl;

		public Remote(String name, String displayName, String uri, String linkUrl) {
			_name = name;
			_displayName = displayName;
			_uri = uri;
			_linkUrl = linkUrl;
		}


		public String getName() {
			return _name;
		}

		public String getDisplayName() {
			return _displayName;
		}

		public String getUri() {
			return _uri;
		}

		public String getLinkUrl() {
			return _linkUrl;
		}
	}

	/**
	 * Each Pair holds two strings per action entry, and their order within the pair is set by the
	 * code that fills the list.
	 */
	private List<Pair<String,String>> _actionDropdown;

	public List<Pair<String,String>> getActionDropdown() {
		return _actionDropdown;
	}

	public void setActionDropdown(List<Pair<String,String>> actionDropdown) {
		_actionDropdown = actionDropdown;
	}
}
