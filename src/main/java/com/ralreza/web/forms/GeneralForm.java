/*
 * Backs the general settings page: an enabled flag, platform and HSM flags, a memory value and a
 * security world id held as text, and two lists of Feature rows split by support. It also nests
 * ServerPolicy, a row of listener counters with no link to the form's own fields. Only the three
 * booleans are cleared in reset; the strings and lists keep their values unless set again.
 */
package com.ralreza.web.forms;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class GeneralForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private boolean _enabled;
	private boolean _linux;
	/**
	 * Kept as the submitted text; nothing in this class parses it as a number.
	 */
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

	/**
	 * One feature name with whether it is FIPS supported; the form keeps these in two separate
	 * lists, and which list a feature lands in is decided by whoever calls the setters.
	 */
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

	/**
	 * The request and connection counts of one TCP listener policy, as the health page lists them.
	 */
	public static class ServerPolicy {
		private String _policyName;
		/**
		 * Each count is paired with a max field; the class does not check that a count stays at or
		 * below its max.
		 */
		private long _numRequests;
		private long _maxNumRequests;
		private long _numConnections;
		private long _maxNumConnections;
		/**
		 * Stored on its own rather than computed from the request and connection counts, so a
		 * caller must set it to match: 10 requests over 4 connections gives 2.5 only if 2.5 is set
		 * here.
		 */
		private double _numRequestsPerConnection;

		public String getPolicyName() {
			return _policyName;
		}

		public void setPolicyName(String policyName) {
			_policyName = policyName;
		}

		public long getNumRequests() {
			return _numRequests;
		}

		public void setNumRequests(long numRequests) {
			_numRequests = numRequests;
		}

		public long getMaxNumRequests() {
			return _maxNumRequests;
		}

		public void setMaxNumRequests(long maxNumRequests) {
			_maxNumRequests = maxNumRequests;
		}

		public long getNumConnections() {
			return _numConnections;
		}

		public void setNumConnections(long numConnections) {
			_numConnections = numConnections;
		}

		public long getMaxNumConnections() {
			return _maxNumConnections;
		}

		public void setMaxNumConnections(long maxNumConnections) {
			_maxNumConnections = maxNumConnections;
		}

		public double getNumRequestsPerConnection() {
			return _numRequestsPerConnection;
		}

		public void setNumRequestsPerConnection(double numRequestsPerConnection) {
			_numRequestsPerConnection = numRequestsPerConnection;
		}
	}
}
