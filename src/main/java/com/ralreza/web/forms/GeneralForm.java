package com.ralreza.web.forms;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class GeneralForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private boolean _enabled;
	private boolean _linux;
	private String _memory;
	private boolean _nfastHsm;
	private String _securityWorldID;
	private List<Feature> _supportedFeatures;
	private List<Feature> _unsupportedFeatures;

	public boolean isEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	public boolean isLinux() {
		return _linux;
	}

	public void setLinux(boolean linux) {
		_linux = linux;
	}

	public String getMemory() {
		return _memory;
	}

	public void setMemory(String memory) {
		_memory = memory;
	}

	public boolean isNfastHsm() {
		return _nfastHsm;
	}

	public void setNfastHsm(boolean nfastHsm) {
		_nfastHsm = nfastHsm;
	}

	public String getSecurityWorldID() {
		return _securityWorldID;
	}

	public void setSecurityWorldID(String securityWorldID) {
		_securityWorldID = securityWorldID;
	}

	public List<Feature> getSupportedFeatures() {
		return _supportedFeatures;
	}

	public void setSupportedFeatures(List<Feature> supportedFeatures) {
		_supportedFeatures = supportedFeatures;
	}

	public List<Feature> getUnsupportedFeatures() {
		return _unsupportedFeatures;
	}

	public void setUnsupportedFeatures(List<Feature> unsupportedFeatures) {
		_unsupportedFeatures = unsupportedFeatures;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_enabled = false;
		_linux = false;
		_nfastHsm = false;
	}

	public static class Feature {
		private String _name;
		private boolean _fipsSupported;

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}

		public boolean isFipsSupported() {
			return _fipsSupported;
		}

		public void setFipsSupported(boolean fipsSupported) {
			_fipsSupported = fipsSupported;
		}
	}

	public static class ServerPolicy {
	}
}
