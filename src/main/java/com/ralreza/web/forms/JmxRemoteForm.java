/*
 * Carries the JMX remote settings between their page and action: an on/off flag, two ports, SSL
 * use and the SSL policy name, basic authentication and a URL suffix, plus the choices for the SSL
 * policy select. It extends Struts ActionForm directly rather than AdminForm.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean of the JMX remote page: the fields of the local JMX remote policy.
 */
public class JmxRemoteForm extends ActionForm {
	private static final long serialVersionUID = 1L;
	private boolean _enabled;
	/**
	 * Both ports are held as ints and are not range-checked in this form.
	 */
	private int _port;
	private int _secondaryPort;
	private boolean _useSsl;
	private String _sslPolicy;
	private boolean _useBasicAuth;
	private String _urlSuffix;
	/**
	 * Choices for the SSL policy select; set by the caller and not touched by reset.
	 */
	private List<Pair<String, String>> _sslPolicyDropdown;

	public boolean isEnabled() { return _enabled; }
	public void setEnabled(boolean enabled) { _enabled = enabled; }
	public int getPort() { return _port; }
	public void setPort(int port) { _port = port; }
	public int getSecondaryPort() { return _secondaryPort; }
	public void setSecondaryPort(int secondaryPort) { _secondaryPort = secondaryPort; }
	public boolean isUseSsl() { return _useSsl; }
	public void setUseSsl(boolean useSsl) { _useSsl = useSsl; }
	public String getSslPolicy() { return _sslPolicy; }
	public void setSslPolicy(String sslPolicy) { _sslPolicy = sslPolicy; }
	public boolean isUseBasicAuth() { return _useBasicAuth; }
	public void setUseBasicAuth(boolean useBasicAuth) { _useBasicAuth = useBasicAuth; }
	public String getUrlSuffix() { return _urlSuffix; }
	public void setUrlSuffix(String urlSuffix) { _urlSuffix = urlSuffix; }
	public List<Pair<String, String>> getSslPolicyDropdown() { return _sslPolicyDropdown; }
	public void setSslPolicyDropdown(List<Pair<String, String>> sslPolicyDropdown) { _sslPolicyDropdown = sslPolicyDropdown; }

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Runs the ActionForm reset first, then clears the three checkbox flags so an unticked box
		// binds as false.
		super.reset(mapping, request);
		_enabled = false;
		_useSsl = false;
		_useBasicAuth = false;
	}
}
