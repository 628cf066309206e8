/*
 * Backs a settings page for an HTTP service endpoint, made of host, port, path, component ID and
 * an enabled flag. validateHook checks each field on its own and then joins host, port and path
 * into an http URL to check that the result parses. reset clears only the enabled flag, which is
 * the form's only checkbox.
 */
package com.ralreza.web.forms;

import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class CoreSvForm extends AdminForm {
	private static final long serialVersionUID = 1L;
	private boolean _enabled;
	private String _host;
	private String _port;
	private String _path;
	private String _componentID;
	/**
	 * A shared length limit for host, path and component ID.
	 */
	private static final int MAX_LENGTH = 128;

	/**
	 * @return the _componentID
	 */
	public String getComponentID() {
		return _componentID;
	}

	/**
	 * @param componentID the _componentID to set
	 */
	public void setComponentID(String componentID) {
		_componentID = componentID;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	public String getHost() {
		return _host;
	}

	public void setHost(String host) {
		_host = host;
	}

	public String getPort() {
		return _port;
	}

	public void setPort(String port) {
		_port = port;
	}

	public String getPath() {
		return _path;
	}

	public void setPath(String path) {
		_path = path;
	}

	public ActionErrors validateHook(ActionMapping mapping, HttpServletRequest request, ActionErrors errors) {

		if (StringUtils.isEmpty(_host)) {
			errors.add("host", new ActionMessage("common.error.required"));
		} else if (_host.length() > MAX_LENGTH) {
			// Passes 0 and 128 as the length message's arguments; the component ID check passes 1
			// instead.
			Object[] args = {new Integer(0), new Integer(MAX_LENGTH)};
			errors.add("host", new ActionMessage("common.error.length", args));
		} else if (!AddressValidator.isHostOrAddress(_host)) {
			errors.add("host", new ActionMessage("common.error.invalidHost"));
		}

		if (StringUtils.isEmpty(_port)) {
			errors.add("port", new ActionMessage("common.error.required"));
		} else {
			try {
				// Non-numeric text throws NumberFormatException here and is reported as not an
				// integer, separately from an out-of-range number.
				if (!AddressValidator.isValidPort(Integer.parseInt(_port))) {
					errors.add("port", new ActionMessage("common.error.port"));
				}
			} catch (Exception e) {
				errors.add("port", new ActionMessage("common.error.int"));
			}
		}

		if (StringUtils.isEmpty(_path)) {
			errors.add("path", new ActionMessage("common.error.required"));
		} else if (_path.length() > MAX_LENGTH) {
			Object[] args = {new Integer(0), new Integer(MAX_LENGTH)};
			errors.add("path", new ActionMessage("common.error.length", args));
		}

		if (StringUtils.isEmpty(_componentID)) {
			errors.add("componentID", new ActionMessage("common.error.required"));
		} else if (_componentID.length() > MAX_LENGTH) {
			Object[] args = {new Integer(1), new Integer(MAX_LENGTH)};
			errors.add("componentID", new ActionMessage("common.error.length", args));
		}

		String url = "http://" + getHost() + ":" + getPort() + getPath();

		try {
			new URL(url);
		} catch (MalformedURLException e) {
			Object[] args = {url, e.getMessage()};
			errors.add("path", new ActionMessage("coresv.malformedUrl", args));
		}

		return errors;

	}

	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// An unchecked box sends nothing, so the flag is cleared before Struts fills the form and
		// stays false unless the request sets it.
		_enabled = false;
	}
	
	
}
