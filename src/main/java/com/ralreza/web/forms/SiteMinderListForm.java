/*
 * Extends the list-page form with connection and host fields: admin URL, credentials, server, host
 * and host-config object names, an uploaded host configuration file and its file name. The nested
 * SiteMinderPolicy is a plain row bean with one policy's name, agent, server, resource and enabled
 * state. reset runs the parent's reset and then clears _hide55Version, the only checkbox flag
 * here.
 */
package com.ralreza.web.forms;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class SiteMinderListForm extends BaseListForm {
	private static final long serialVersionUID = 1L;

	private String _adminUrl;
	/**
	 * _agentVersion and _authenticationPort are numeric, so Struts converts the submitted text
	 * before the setter runs; until set they hold 0.
	 */
	private double _agentVersion;
	private int _authenticationPort;
	private String _host;
	private String _hostConfigObject;
	private String _password;
	private String _server;
	/**
	 * The upload arrives as a Struts FormFile. _smHostFilename is a separate string that nothing
	 * here fills from the upload, so the two can differ.
	 */
	private FormFile _smHostConfigFile;
	private String _smHostFilename;
	private String _username;
	private boolean _hide55Version;

	public String getAdminUrl() {
		return _adminUrl;
	}

	public void setAdminUrl(String adminUrl) {
		_adminUrl = adminUrl;
	}

	public double getAgentVersion() {
		return _agentVersion;
	}

	public void setAgentVersion(double agentVersion) {
		_agentVersion = agentVersion;
	}

	public int getAuthenticationPort() {
		return _authenticationPort;
	}

	public void setAuthenticationPort(int authenticationPort) {
		_authenticationPort = authenticationPort;
	}

	public String getHost() {
		return _host;
	}

	public void setHost(String host) {
		_host = host;
	}

	public String getHostConfigObject() {
		return _hostConfigObject;
	}

	public void setHostConfigObject(String hostConfigObject) {
		_hostConfigObject = hostConfigObject;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public String getServer() {
		return _server;
	}

	public void setServer(String server) {
		_server = server;
	}

	public FormFile getSmHostConfigFile() {
		return _smHostConfigFile;
	}

	public void setSmHostConfigFile(FormFile smHostConfigFile) {
		_smHostConfigFile = smHostConfigFile;
	}

	public String getSmHostFilename() {
		return _smHostFilename;
	}

	public void setSmHostFilename(String smHostFilename) {
		_smHostFilename = smHostFilename;
	}

	public String getUsername() {
		return _username;
	}

	public void setUsername(String username) {
		_username = username;
	}

	public boolean isHide55Version() {
		return _hide55Version;
	}

	public void setHide55Version(boolean hide55Version) {
		_hide55Version = hide55Version;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Calling the parent first keeps BaseListForm's own reset step; the flag below is cleared
		// after it.
		super.reset(mapping, request);
		_hide55Version = false;
	}

	/**
	 * Standalone row bean with no reset of its own, so its _enabled flag keeps whatever was last
	 * set, unlike the form's checkbox.
	 */
	public static class SiteMinderPolicy {
		private String _adminResource;
		private String _agentName;
		private boolean _enabled;
		private String _policyName;
		private String _policyServer;

		public String getAdminResource() {
			return _adminResource;
		}

		public void setAdminResource(String adminResource) {
			_adminResource = adminResource;
		}

		public String getAgentName() {
			return _agentName;
		}

		public void setAgentName(String agentName) {
			_agentName = agentName;
		}

		public boolean isEnabled() {
			return _enabled;
		}

		public void setEnabled(boolean enabled) {
			_enabled = enabled;
		}

		public String getPolicyName() {
			return _policyName;
		}

		public void setPolicyName(String policyName) {
			_policyName = policyName;
		}

		public String getPolicyServer() {
			return _policyServer;
		}

		public void setPolicyServer(String policyServer) {
			_policyServer = policyServer;
		}
	}
}
